/*
 * Iterator over results that can be closed without a checked exception.
 */
package com.beldetia.util.concurrent;

import java.io.Closeable;
import java.util.Iterator;

interface Strategy<T> extends Closeable, Iterator<T> {
    @Override
    void close();
}
