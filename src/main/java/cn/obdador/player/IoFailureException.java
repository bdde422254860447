/*
 * IOException subtype that carries only a message, so callers can catch this failure apart from
 * other I/O errors.
 */
package cn.obdador.player;

import java.io.IOException;

public final class IoFailureException extends IOException {
    public IoFailureException(String message) {
        super(message);
    }
}
