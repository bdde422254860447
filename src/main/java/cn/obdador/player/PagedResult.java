package cn.obdador.player;

import java.util.ArrayList;

/**
 * One page of downloads: items newest first, the zero-based page actually read, and the total count.
 */
public final class PagedResult {
    public final ArrayList items;
    public final int page;
    public final int total;

    public PagedResult(ArrayList items, int page, int total) {
        this.items = items;
        this.page = page;
        this.total = total;
    }
}
