package com.obvinia.android.data;

import java.util.List;

public interface FailedDeleteDao {
    List<FailedDeleteEntry> getAll();

    /**
     * Removes every row with that file name. An unknown name removes nothing.
     */
    void deleteByFileName(String fileName);
}
