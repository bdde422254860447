package cn.obdador.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.media3.database.DatabaseProvider;

/** The playback cache's index database, kept beside the cache files (path given by MediaCache). */
public final class CacheDatabase extends SQLiteOpenHelper implements DatabaseProvider {
    public CacheDatabase(Context context, String path, SQLiteDatabase.CursorFactory factory, int version, int kind) {
        super(context, path, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // SimpleCache creates its own tables.
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
