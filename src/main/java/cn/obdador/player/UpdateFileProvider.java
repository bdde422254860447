package cn.obdador.player;

/**
 * Declares no members of its own; all behaviour comes from FileProvider.
 */
public final class UpdateFileProvider extends androidx.core.content.FileProvider {
}
