/*
 * Work that returns any object and may fail with IOException.
 */
package cn.obdador.player;

import java.io.IOException;

public interface IoTask {
    Object run() throws IOException;
}
