/*
 * Expands a compact id list such as "1,2,5-8" into [1, 2, 5, 6, 7, 8], keeping the written order
 * and any repeats, so "1,1" gives [1, 1].
 */
package com.evsafen.ms.uelogserver.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志id列表的文本形式："1,2,5-8"（逗号分隔，a-b为闭区间）。
 */
public class UeLogService {

    /**
     * 空串得到空数组；格式不对时返回null。
     */
    public static int[] parseLogIds(String logIds) {
        List<Integer> ids = new ArrayList<>();
        if (logIds != null && !logIds.trim().isEmpty()) {
            try {
                for (String part : logIds.split(",")) {
                    // A descending range such as "8-5" adds nothing; a leading minus as in "-3"
                    // leaves an empty first piece that parseInt rejects, so the whole call returns
                    // null.
                    String[] range = part.trim().split("-");
                    int start = Integer.parseInt(range[0].trim());
                    // Pieces after the second are ignored: "1-2-9" gives 1, 2.
                    int end = range.length > 1 ? Integer.parseInt(range[1].trim()) : start;
                    for (int id = start; id <= end; id++) {
                        ids.add(id);
                    }
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
