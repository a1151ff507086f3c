/*
 * Records a storage's file count, total stored size and free space as one immutable, serializable
 * value, which MasterSummary reads to print the master's stored-file count and size.
 */
package org.meldevio.verifiercloud.transportable.info;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

@Immutable
public class FileStorageInformation implements Serializable {

    private static final long serialVersionUID = -7507737231539520592L;

    private final int numberOfFiles;
    private final MemoryUnit storageSize;
    private final MemoryUnit freeSpace;

    /**
     * A negative file count throws IllegalArgumentException and a null size throws
     * NullPointerException; zero files is accepted, and storageSize and freeSpace are stored
     * without being compared to each other.
     */
    public FileStorageInformation(int numberOfFiles, MemoryUnit storageSize, MemoryUnit freeSpace) {
        Preconditions.checkArgument(numberOfFiles >= 0, "Number of files can not be negative.");
        this.numberOfFiles = numberOfFiles;
        this.storageSize = checkNotNull(storageSize);
        this.freeSpace = checkNotNull(freeSpace);
    }

    public int getNumberOfStoredFiles() {
        return numberOfFiles;
    }

    public MemoryUnit getStorageSize() {
        return storageSize;
    }

    public MemoryUnit getFreeSpace() {
        return freeSpace;
    }
}
