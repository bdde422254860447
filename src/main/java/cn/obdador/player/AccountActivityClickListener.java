/*
 * Handles clicks on the account screen, with the action code choosing one of four behaviours: 0
 * opens the image picker, 1 opens the profile page, 2 starts encoding the avatar bitmap on the
 * view model's executor, and any other value validates the form and starts a PATCH sync to
 * /api/auth/profile. Actions 2 and above first ask isCurrentOwner and call exitAccount when it
 * refuses. State is read and written directly on the activity and its view models.
 */
package cn.obdador.player;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountActivityClickListener implements View.OnClickListener {
    public final AccountActivity activity;
    public final int action;

    public AccountActivityClickListener(AccountActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch(action){
            case 0:
                this.activity.launchImagePicker();
                return;
            case 1:
                this.activity.openPage("profile");
                return;
            case 2:
                AccountActivity page = this.activity;
                // Action 2 goes on only while isCurrentOwner accepts the avatar view model's
                // displayName; otherwise the screen exits and nothing is encoded.
                if (!page.isCurrentOwner(page.avatarViewModel.displayName)) {
                    page.exitAccount();
                    return;
                }
                AvatarEditorViewModel avm = this.activity.avatarViewModel;
                // When hasImage is set, orientation is reset to the session profile's
                // profile_revision, or 0 when it is absent, and the flag is cleared so later
                // clicks skip this step until it is set again.
                if (avm.hasImage) {
                    long currentRev = this.activity.session.profile.optLong("profile_revision", 0L);
                    avm.orientation = currentRev;
                    this.activity.avatarViewModel.hasImage = false;
                }
                AvatarEditorViewModel vm = this.activity.avatarViewModel;
                // Encoding starts only from state 3 with a bitmap present; a second click after
                // this one finds state 4 and returns.
                if (vm.state != 3) return;
                Bitmap bitmap = vm.bitmap;
                if (bitmap == null) return;

                vm.state = 4;
                // Generation, offsets and zoom are captured before submitting, so the task works
                // with the values from the moment of the click even if the view model changes
                // later.
                final int requestId = vm.generation;
                final float ox = vm.offsetX;
                final float oy = vm.offsetY;
                final float zoom = vm.zoom;
                vm.notifyListener();
                // loadTask keeps the Future returned by the executor.
                vm.loadTask = vm.executor.submit(new BitmapEncodeTask(vm, bitmap, ox, oy, zoom, requestId));
                return;
            default:
                AccountActivity form = this.activity;
                if (!form.isCurrentOwner(form.ownerKey)) {
                    form.exitAccount();
                    return;
                }
                SyncViewModel profileViewModel = this.activity.profileViewModel;

                // Submission is skipped silently while a sync is running or the form is stale.
                if (!profileViewModel.syncing && !this.activity.formStale) {
                    JSONObject body = this.activity.collectForm(true);
                    String name = body.optString("display_name");
                    // Length is counted in code points, so a name of two emoji (four chars) passes
                    // while a single emoji fails.
                    int charCount = name.codePointCount(0, name.length());
                    if (charCount < 2) {
                        this.activity.nameInput.setError("昵称至少需要 2 个字符");
                        this.activity.nameInput.requestFocus();
                        return;
                    }

                    JSONObject payload = body;
                    try {
                        // ownerId and baseRevision are added to the object that collectForm
                        // returned; a JSONException is swallowed, so the payload may then lack
                        // these fields.
                        payload.put("ownerId", this.activity.ownerKey).put("baseRevision", this.activity.formRevision);
                    } catch (JSONException e) {
                    }

                    // A second snapshot from collectForm(false) is stored as draftJson before the
                    // sync starts.
                    this.activity.draftJson = this.activity.collectForm(false);
                    this.activity.profileViewModel.startSync(this.activity.session, this.activity.ownerKey, "profile",
                            "PATCH", "/api/auth/profile", payload);
                }
        }
    }
}
