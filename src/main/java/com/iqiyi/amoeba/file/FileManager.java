/*
 * Keeps one shared registry of FileInfo entries, keyed by file path in fileMap. Alongside it sit
 * lists of scanned, checked, pending, deleted and displayed files that callers hand in, plus a
 * per-key count table. Inserting a new path, removing, draining or clearing map entries raises the
 * changed flag, which stays set until setChanged lowers it. linkDurationsAndDates cross-fills zero
 * values between scanned and checked entries that share a path. The contains checks compare how
 * many map entries match a value with how many listed entries do.
 */
package com.iqiyi.amoeba.file;

import com.iqiyi.amoeba.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileManager {
    /**
     * The list setters do not touch this flag; only map changes made through this class raise it.
     */
    boolean changed = false;

    static FileManager instance;
    Map<String, FileInfo> fileMap = new HashMap<>();

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * This is CPU_COUNT + 1 clamped to the range 2 to 8: one core gives 2, four give 5, sixteen
     * give 8.
     */
    private static final int THREAD_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT + 1, 8));

    public static Executor executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    List<FileInfo> scannedFiles = new ArrayList<>();
    List<FileInfo> checkedFiles = new ArrayList<>();
    /**
     * These two start null, unlike the scanned and checked lists, so their index getters return
     * null until a list is set.
     */
    List<FileInfo> pendingFiles = null;
    List<FileInfo> deletedFiles = null;

    /**
     * LinkedHashMap keeps keys in first-insertion order, and putCount never overwrites, so the
     * first value stored for a key stays.
     */
    public Map<Integer, Integer> counts = new LinkedHashMap<>();

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Returns null for a null list or any index outside 0 to size-1. displayedFiles is a public
     * field, so callers may also replace it directly.
     */
    public FileInfo getDisplayedFile(int index) {
        if (displayedFiles == null || index >
                (displayedFiles.size() - 1) || index < 0) {
            return null;
        }
        return displayedFiles.get(index);
    }


    /**
     * Entries are keyed by path, so a second entry with a path already present is ignored and
     * leaves changed as it was.
     */
    public void addFile(FileInfo fileInfo) {
        if (!fileMap.containsKey(fileInfo.getFilePath())) {
            fileMap.put(fileInfo.getFilePath(), fileInfo);
            changed = true;
        }
    }

    public void putCount(Integer key, Integer value) {
        if (!counts.containsKey(key)) {
            counts.put(key, value);
        }
    }

    public void setScannedFiles(List<FileInfo> scannedFiles) {
        this.scannedFiles = scannedFiles;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Counts scanned files with this taken date, then walks fileMap and returns true as soon as as
     * many map entries match. For example, two scanned files at 1000 and three map entries at 1000
     * return true on the second match, while a single map match returns false. A value absent from
     * scannedFiles gives false, as does an empty fileMap. scannedFiles must be non-null because it
     * is walked first.
     */
    public boolean containsDateTaken(long dateTaken) {
        int count = 0;
        for (FileInfo file : scannedFiles) {
            if (file.getDateTaken() == dateTaken) {
                count++;
            }
        }
        if (fileMap == null || fileMap.size() == 0) {
            return false;
        }
        if (fileMap != null) {
            int matched = 0;
            for (Map.Entry<String, FileInfo> file : fileMap.entrySet()) {
                if (file.getValue().getDateTaken() == dateTaken) {
                    matched++;
                    if (count == matched) {
                        return true;
                    }
                }
            }
            return matched == count && matched != 0;
        }
        return false;
    }



    public boolean containsFilePath(String path) {
        if (fileMap == null) {
            return false;
        }
        return fileMap.containsKey(path);
    }

    /**
     * Raises changed even when the path was not in the map.
     */
    public void removeFile(FileInfo fileInfo) {
        fileMap.remove(fileInfo.getFilePath());
        changed = true;
    }

    public void setCheckedFiles(List<FileInfo> checkedFiles) {
        this.checkedFiles = checkedFiles;
    }

    /**
     * Uses the same matching rule as containsDateTaken, but takes the reference count from
     * checkedFiles and compares duration.
     */
    public boolean containsDuration(long duration) {
        int count = 0;
        for (FileInfo file : checkedFiles) {
            if (file.getDuration() == duration) {
                count++;
            }
        }
        if (fileMap == null || fileMap.size() == 0) {
            return false;
        }
        if (fileMap != null) {
            int matched = 0;
            for (Map.Entry<String, FileInfo> file : fileMap.entrySet()) {
                if (file.getValue().getDuration() == duration) {
                    matched++;
                    if (count == matched) {
                        return true;
                    }
                }
            }
            return matched == count && matched != 0;
        }
        return false;
    }

    public boolean hasFiles() {
        return fileMap != null && fileMap.size() > 0;
    }

    public void setPendingFiles(List<FileInfo> pendingFiles) {
        this.pendingFiles = pendingFiles;
    }

    public boolean containsFileInfo(FileInfo fileInfo) {
        if (fileMap == null) {
            return false;
        }
        if (fileInfo == null) {
            return false;
        }
        return fileMap.containsKey(fileInfo.getFilePath());
    }

    public FileInfo getCheckedFile(int index) {
        if (checkedFiles == null || index < 0 || index >= checkedFiles.size()) {
            return null;
        }
        return checkedFiles.get(index);
    }

    public FileInfo getPendingFile(int index) {
        if (pendingFiles == null || index < 0 || index >= pendingFiles.size()) {
            return null;
        }
        return pendingFiles.get(index);
    }

    /**
     * Returns the live map, and changes made through it do not raise changed.
     */
    public Map<String, FileInfo> getFileMap() {
        return fileMap;
    }

    public void setDeletedFiles(List<FileInfo> deletedFiles) {
        this.deletedFiles = deletedFiles;
    }

    public FileInfo getDeletedFile(int index) {
        if (deletedFiles == null || index < 0 || index >= deletedFiles.size()) {
            return null;
        }
        return deletedFiles.get(index);
    }

    /**
     * Copies the values before clearing so the returned list outlives the clear. Its order follows
     * HashMap iteration, not insertion order.
     */
    public List<FileInfo> drainFiles() {
        List<FileInfo> result = new ArrayList<>(fileMap.values());

        fileMap.clear();
        changed = true;

        return result;
    }

    public void clearFiles() {
        fileMap.clear();
        changed = true;
    }

    public FileInfo getScannedFile(int index) {
        if (scannedFiles == null || index < 0 || index >= scannedFiles.size()) {
            return null;
        }
        return scannedFiles.get(index);
    }

    public List<FileInfo> getScannedFiles() {
        return scannedFiles;
    }

    public int getScannedCount() {
        return scannedFiles == null ? 0 : scannedFiles.size();
    }

    public Map<Integer, Integer> getCounts() {
        return counts;
    }


    /**
     * 在两个列表中路径相同的文件之间互相补全缺失（为0）的时长和拍摄时间
     */
    public void linkDurationsAndDates() {
        // The first pass fills scanned entries from checked ones, and the second pass fills
        // checked entries from scanned ones. Both lists must be non-null. Once a target is set it
        // is no longer zero, so the first non-zero source in list order wins. For example, checked
        // A with duration 5000 and scanned A with 0 leaves scanned A at 5000; scanned B with
        // dateTaken 1700 and checked B with 0 gives checked B 1700.
        for (FileInfo checkedFileInfo : checkedFiles
                ) {
            if (checkedFileInfo != null && checkedFileInfo.getDuration() != 0) {
                for (FileInfo scannedFileInfo : scannedFiles) {
                    if (scannedFileInfo != null && scannedFileInfo.getDuration() == 0) {
                        if(checkedFileInfo.getFilePath().equals(scannedFileInfo.getFilePath())){
                            scannedFileInfo.setDuration(checkedFileInfo.getDuration());
                        }
                    }
                }
            }

            if (checkedFileInfo != null && checkedFileInfo.getDateTaken() != 0) {
                for (FileInfo scannedFileInfo : scannedFiles) {
                    if (scannedFileInfo != null && scannedFileInfo.getDateTaken() == 0) {
                        if(checkedFileInfo.getFilePath().equals(scannedFileInfo.getFilePath())){
                            scannedFileInfo.setDateTaken(checkedFileInfo.getDateTaken());
                        }
                    }
                }
            }
        }

        // Runs after the first loop, so scanned values just filled in from one checked entry can
        // now reach other checked entries with the same path.
        for (FileInfo scannedFileInfo : scannedFiles
        ) {
            if (scannedFileInfo != null && scannedFileInfo.getDuration() != 0) {
                for (FileInfo checkedFileInfo : checkedFiles) {
                    if (checkedFileInfo != null && checkedFileInfo.getDuration() == 0) {
                        if(scannedFileInfo.getFilePath().equals(checkedFileInfo.getFilePath())){
                            checkedFileInfo.setDuration(scannedFileInfo.getDuration());
                        }
                    }
                }
            }

            if (scannedFileInfo != null && scannedFileInfo.getDateTaken() != 0) {
                for (FileInfo checkedFileInfo : checkedFiles) {
                    if (checkedFileInfo != null && checkedFileInfo.getDateTaken() == 0) {
                        if(scannedFileInfo.getFilePath().equals(checkedFileInfo.getFilePath())){
                            checkedFileInfo.setDateTaken(scannedFileInfo.getDateTaken());
                        }
                    }
                }
            }
        }
    }

    public List<FileInfo> getCheckedFiles() {
        return checkedFiles;
    }

    public List<FileInfo> displayedFiles = new ArrayList<>();

    /**
     * Returns zero for a null list, since setCheckedFiles accepts any reference.
     */
    public int getCheckedCount() {
        return checkedFiles == null ? 0 : checkedFiles.size();
    }

    public int getPendingCount() {
        return CollectionUtils.size(pendingFiles);
    }

    public int getDeletedCount() {
        return CollectionUtils.size(deletedFiles);
    }


    public int getDisplayedCount() {
        return CollectionUtils.size(displayedFiles);
    }

    public boolean isChanged() {
        return changed;
    }
}
