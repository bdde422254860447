package cn.obdador.player;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Adapter for the catalog grid. Each entry in items is a MediaItem, and an optional footer entry
 * comes last. a() is the row count, b() the view type, c() binds a row, d() creates a holder and
 * e() releases one.
 */
public final class CatalogAdapter extends x2.f0_2 {
    public final MainActivity activity;
    public ArrayList items = new ArrayList();

    public CatalogAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int a() {
        return items.size();
    }

    @Override
    public int b(int position) {
        // View type 1 marks the footer row and 0 a poster card. d() branches on the same two
        // values.
        return ((MediaItem) items.get(position)).isFooter ? 1 : 0;
    }

    @Override
    public void c(x2.d1_2 viewHolder, int position) {
        if (viewHolder instanceof HeaderViewHolder) {
            FrameLayout header = (FrameLayout) viewHolder.a;
            // footerLayout is one shared view, and a View may have only one parent. It is detached
            // from any earlier header before being added, because addView throws if the child
            // still has a parent.
            if (activity.footerLayout.getParent() != header) {
                if (activity.footerLayout.getParent() != null) {
                    ((ViewGroup) activity.footerLayout.getParent()).removeView(activity.footerLayout);
                }
                header.removeAllViews();
                header.addView(activity.footerLayout, new FrameLayout.LayoutParams(-1, -2));
            }
            return;
        }
        PosterViewHolder holder = (PosterViewHolder) viewHolder;
        JSONObject item = ((MediaItem) items.get(position)).json;
        holder.title.setText(item.optString("title"));
        // "note" wins over "year". The fallback applies only when "note" is absent, so an empty
        // note is not replaced by the year.
        String year = item.optString("note", item.optString("year")).trim();
        int sourceCount = item.optInt("sourceCount", 1);
        // The source name is appended only for exactly one non-empty source. For example,
        // sourceCount 1 and source "A" gives "1 个来源 · A", while 3 sources give "3 个来源".
        String firstSource = sourceCount == 1 && !item.optString("source").isEmpty()
                ? " · " + item.optString("source") : "";
        String sources = sourceCount + " 个来源" + firstSource;
        // Watch progress appears only in the "历史" section and takes its own line above the year.
        String progress = activity.section.equals("历史") ? WatchHistory.describeWatchProgress(item) : "";
        holder.subtitle.setText((progress.isEmpty() ? "" : progress + "\n") + (year.isEmpty() ? "" : year + " · ") + sources);
        holder.a.setContentDescription(item.optString("title") + "，" + (progress.isEmpty() ? "" : progress + "，") + sources);
        // With screenWidthDp 360 this gives 2 columns, a width of (360 - 44) / 2 = 158 dp and a
        // height of 230 dp. With 700 it gives 4 columns, (700 - 44) / 4 = 164 dp and 205 dp. The
        // height must stay equal to the card height set in d().
        int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
        int columns = screenWidth >= 600 ? 4 : 2;
        int width = (screenWidth - 44) / columns;
        int height = activity.dp(screenWidth >= 600 ? 205 : 230);
        PosterLoader.loadCover(holder.icon, item, null, activity.dp(width), height);
        // userId and section are captured at bind time, so a click acts on the values from the
        // last bind, not on those current at click time.
        String userId = AccountStore.userId(activity.session);
        String section = activity.section;
        holder.a.setOnClickListener(v -> activity.showItem(userId, section, item));
        holder.a.setOnLongClickListener(v -> {
            activity.confirmDeleteItem(userId, section, item);
            return true;
        });
    }

    @Override
    public x2.d1_2 d(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            FrameLayout header = new FrameLayout(activity);
            header.setLayoutParams(new x2.o0_2(-1, -2));
            return new HeaderViewHolder(header);
        }
        LinearLayout card = activity.createColumn();
        card.setPadding(activity.dp(7), activity.dp(7), activity.dp(7), activity.dp(12));
        ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setBackground(activity.roundedBackground(activity.surfaceColor, 12));
        icon.setClipToOutline(true);
        card.addView(icon, new LinearLayout.LayoutParams(-1, activity.dp(activity.getResources().getConfiguration().screenWidthDp >= 600 ? 205 : 230)));
        TextView title = activity.createText(15, activity.textColor, "");
        title.setPadding(0, activity.dp(8), 0, 0);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
        TextView subtitle = activity.createText(12, activity.hintColor, "");
        subtitle.setPadding(0, activity.dp(4), 0, activity.dp(8));
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(subtitle);
        return new PosterViewHolder(card, icon, title, subtitle);
    }

    @Override
    public void e(x2.d1_2 viewHolder) {
        if (viewHolder instanceof PosterViewHolder) {
            ImageView icon = ((PosterViewHolder) viewHolder).icon;
            PosterBinding binding = (PosterBinding) icon.getTag(R.id.poster_binding);
            if (binding != null) {
                binding.cancel();
                icon.removeOnAttachStateChangeListener(binding);
                icon.setTag(R.id.poster_binding, null);
                icon.setImageDrawable(null);
            }
        }
    }

    /**
     * Rebuilds items from activity.displayItems plus the footer, then diffs old against new so
     * only changed rows are announced.
     */
    public void refreshItems() {
        ArrayList next = new ArrayList();
        for (Object item : activity.displayItems) next.add(new MediaItem((JSONObject) item));
        // The footer key joins four fields with "|", for example
        // "LOADING|NEXT_PAGE|<message>|true". Any change in load state, status, message or hasMore
        // yields a different key.
        if (activity.footerVisible) {
            // Footer key: load state, status type, message and whether more pages exist
            String state;
            switch (activity.loadState) {
                case 1:
                    state = "LOADING";
                    break;
                case 2:
                    state = "CONTENT";
                    break;
                case 3:
                    state = "EMPTY";
                    break;
                case 4:
                    state = "ERROR";
                    break;
                case 5:
                    state = "PARTIAL";
                    break;
                case 6:
                    state = "NOTICE";
                    break;
                default:
                    // Unknown codes map to the literal "null", so the key always has four parts.
                    state = "null";
                    break;
            }
            String status;
            switch (activity.statusType) {
                case 1:
                    status = "NONE";
                    break;
                case 2:
                    status = "RELOAD";
                    break;
                case 3:
                    status = "FAILED_PAGE";
                    break;
                case 4:
                    status = "PARTIAL_PAGE";
                    break;
                case 5:
                    status = "NEXT_PAGE";
                    break;
                default:
                    status = "null";
                    break;
            }
            next.add(new MediaItem(state + "|" + status + "|" + activity.statusMessage + "|" + activity.hasMore));
        }
        ArrayList old = items;
        t2.z_2 callback = new t2.z_2(old, next);
        int oldSize = old.size(), newSize = next.size();
        ArrayList diagonals = new ArrayList();
        ArrayList pending = new ArrayList();
        x2.m_2 root = new x2.m_2();
        root.a = 0;
        root.b = oldSize;
        root.c = 0;
        root.d = newSize;
        pending.add(root);
        // Myers diff between the old and new lists; the arrays later hold the item statuses
        int max = ((oldSize + newSize + 1) / 2) * 2 + 1;
        int[] forward = new int[max], reverse = new int[max];
        int offset = max / 2;
        ArrayList stack = new ArrayList();
        while (!pending.isEmpty()) {
            x2.m_2 range = (x2.m_2) pending.remove(pending.size() - 1);
            x2.n_2 snake = null;
            if (range.b() >= 1 && range.a() >= 1) {
                int maxDepth = (range.b() + range.a() + 1) / 2;
                forward[offset + 1] = range.a;
                reverse[offset + 1] = range.b;
                int depth = 0;
                while (depth < maxDepth) {
                    int k = -depth;
                    while (k <= depth) {
                        int x, y, startX, startY;
                        // The path moves down from diagonal k + 1 at the lower edge, or when that
                        // neighbour reached further. Otherwise it moves right from k - 1.
                        boolean down = k == -depth || (k != depth && forward[k - 1 + offset] < forward[k + 1 + offset]);
                        if (down) {
                            x = forward[k + 1 + offset];
                            startX = x;
                        } else {
                            startX = forward[k - 1 + offset];
                            x = startX + 1;
                        }
                        y = range.c + (x - range.a) - k;
                        startY = (depth == 0 || x != startX) ? y : y - 1;
                        while (x < range.b && y < range.d && callback.m(x, y)) {
                            x++;
                            y++;
                        }
                        forward[k + offset] = x;
                        // Overlap is tested here only when range.b() - range.a() is odd, and in
                        // the reverse pass only when it is even, so each depth checks for a
                        // meeting exactly once.
                        if (Math.abs(range.b() - range.a()) % 2 == 1) {
                            int reverseK = range.b() - range.a() - k;
                            if (reverseK >= -depth + 1 && reverseK <= depth - 1 && reverse[reverseK + offset] <= x) {
                                x2.n_2 middle = new x2.n_2();
                                middle.a = startX;
                                middle.b = startY;
                                middle.c = x;
                                middle.d = y;
                                middle.e = false;
                                snake = middle;
                                break;
                            }
                        }
                        k += 2;
                    }
                    if (snake != null) break;
                    k = -depth;
                    while (k <= depth) {
                        int x, y, startX, startY;
                        boolean up = k == -depth || (k != depth && reverse[k + 1 + offset] < reverse[k - 1 + offset]);
                        if (up) {
                            x = reverse[k + 1 + offset];
                            startX = x;
                        } else {
                            startX = reverse[k - 1 + offset];
                            x = startX - 1;
                        }
                        y = range.d - (range.b - x) + k;
                        startY = (depth == 0 || x != startX) ? y : y + 1;
                        while (x > range.a && y > range.c && callback.m(x - 1, y - 1)) {
                            x--;
                            y--;
                        }
                        reverse[k + offset] = x;
                        if ((range.b() - range.a()) % 2 == 0) {
                            int reverseK = range.b() - range.a() - k;
                            if (reverseK >= -depth && reverseK <= depth && forward[reverseK + offset] >= x) {
                                x2.n_2 middle = new x2.n_2();
                                middle.a = x;
                                middle.b = y;
                                middle.c = startX;
                                middle.d = startY;
                                middle.e = true;
                                snake = middle;
                                break;
                            }
                        }
                        k += 2;
                    }
                    if (snake != null) break;
                    depth++;
                }
            }
            if (snake != null) {
                // If the x and y spans differ, the snake began with one insertion or one removal
                // step. For a forward snake the diagonal is shifted past that step, by one on y
                // when y grew more and by one on x otherwise.
                if (snake.a() > 0) {
                    x2.k_2 diagonal = snake.d - snake.b != snake.c - snake.a
                            ? (snake.e ? new x2.k_2(snake.a, snake.b, snake.a())
                            : (snake.d - snake.b > snake.c - snake.a
                            ? new x2.k_2(snake.a, snake.b + 1, snake.a())
                            : new x2.k_2(snake.a + 1, snake.b, snake.a())))
                            : new x2.k_2(snake.a, snake.b, snake.c - snake.a);
                    diagonals.add(diagonal);
                }
                x2.m_2 left;
                // Ranges that yielded no snake are parked on stack and reused here as the next
                // left range, which avoids a new allocation.
                if (stack.isEmpty()) {
                    left = new x2.m_2();
                } else {
                    left = (x2.m_2) stack.remove(stack.size() - 1);
                }
                left.a = range.a;
                left.c = range.c;
                left.b = snake.a;
                left.d = snake.b;
                // The left part is pushed before the right one, so the right part is popped and
                // split first.
                pending.add(left);
                range.b = range.b;
                range.d = range.d;
                range.a = snake.c;
                range.c = snake.d;
                pending.add(range);
            } else {
                // A range without a snake needs no further splitting and is kept only for reuse.
                stack.add(range);
            }
        }
        Collections.sort(diagonals, x2.o_2.a);
        d2.e_2 diffResult = new d2.e_2(callback, diagonals, forward, reverse);
        items = next;
        u2.c0_2 adapterCallback = new u2.c0_2(this);
        int listSize = diffResult.a;
        t2.z_2 cb = (t2.z_2) diffResult.e;
        x2.b_2 batchingCallback = new x2.b_2(adapterCallback);
        ArrayDeque postponed = new ArrayDeque();
        int posNew = diffResult.b;
        int posOld = listSize;
        // Walk the diagonals backwards, emitting removals, insertions, moves and changes
        for (int c = diagonals.size() - 1; c >= 0; c--) {
            x2.k_2 snake2 = (x2.k_2) diagonals.get(c);
            int snakeX = snake2.a, snakeY = snake2.b, snakeLen = snake2.c;
            int endX = snakeX + snakeLen, endY = snakeY + snakeLen;
            while (posOld > endX) {
                posOld--;
                int status = forward[posOld];
                // A status with bit 4 or bit 8 set belongs to a moved item. When no partner entry
                // comes back, this end is queued in postponed for the other end to match.
                if ((status & 0xc) != 0) {
                    int moveFlags = status >> 4;
                    x2.l_2 update = d2.e_2.b(postponed, moveFlags, false);
                    if (update != null) {
                        int target = listSize - update.b - 1;
                        batchingCallback.c(posOld, target);
                        // Bit 4 also marks the moved item as changed, so a change of one item is
                        // reported at its target.
                        if ((status & 4) != 0) {
                            cb.getClass();
                            batchingCallback.b(target, 1);
                        }
                    } else {
                        postponed.add(new x2.l_2(posOld, listSize - posOld - 1, true));
                    }
                } else {
                    // A removal at posOld or one before it extends the current removal run
                    // recorded on batchingCallback. Anything else calls a() and starts a new run
                    // of length 1.
                    if (batchingCallback.b == 2 && batchingCallback.c >= posOld && batchingCallback.c <= posOld + 1) {
                        batchingCallback.d++;
                        batchingCallback.c = posOld;
                    } else {
                        batchingCallback.a();
                        batchingCallback.c = posOld;
                        batchingCallback.d = 1;
                        batchingCallback.b = 2;
                    }
                    // listSize follows the list as updates are applied, which the move targets
                    // depend on.
                    listSize--;
                }
            }
            while (posNew > endY) {
                posNew--;
                int status = ((int[]) diffResult.d)[posNew];
                if ((status & 0xc) != 0) {
                    int moveFlags = status >> 4;
                    x2.l_2 update = d2.e_2.b(postponed, moveFlags, true);
                    if (update == null) {
                        postponed.add(new x2.l_2(posNew, listSize - posOld, false));
                    } else {
                        batchingCallback.c(listSize - update.b - 1, posOld);
                        if ((status & 4) != 0) {
                            cb.getClass();
                            batchingCallback.b(posOld, 1);
                        }
                    }
                } else {
                    // An insertion inside or right after the current insertion run extends that
                    // run. Otherwise a new run begins at posOld.
                    if (batchingCallback.b == 1 && posOld >= batchingCallback.c && posOld <= batchingCallback.c + batchingCallback.d) {
                        batchingCallback.d++;
                        batchingCallback.c = Math.min(posOld, batchingCallback.c);
                    } else {
                        batchingCallback.a();
                        batchingCallback.c = posOld;
                        batchingCallback.d = 1;
                        batchingCallback.b = 1;
                    }
                    listSize++;
                }
            }
            for (int i = 0; i < snakeLen; i++) {
                // Items on a matched diagonal with low status 2 are reported as changed in place.
                if ((forward[snakeX + i] & 0xf) == 2) {
                    cb.getClass();
                    batchingCallback.b(snakeX + i, 1);
                }
            }
            posOld = snakeX;
            posNew = snakeY;
        }
        // The run still open after the walk is emitted here.
        batchingCallback.a();
    }

}
