package app.storage;

import java.io.File;

/**
 * Estrutura de dados pura, sem lógica.
 */
public class CacheEntry {
    /**
     * Plain field holder with no behaviour; callers read and write every field directly.
     */
    public long lastModified;
    public String key;
    public int flags;
    public File file;
    public long size;
    public int version;
}
