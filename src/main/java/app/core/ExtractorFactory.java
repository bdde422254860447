/*
 * Declares a factory that creates a Decoder for a format and reports format support, with a shared
 * default BuiltInFactory.
 */
package app.core;

import common.Format;

import factory.BuiltInFactory;

public interface ExtractorFactory {
    public static final BuiltInFactory DEFAULT = new BuiltInFactory(4);

    Decoder createDecoder(final Format format);

    int getFormatSupport(final Format format);

    boolean isSupported(final Format format);
}
