package cn.obdador.player;

/**
 * Declares no members of its own; all behaviour comes from n.d_2.
 */
public final class UpdateFileProvider extends n.d_2 {
}
