/*
 * Process-wide list of error strings plus the time of its last change. BaseErrorActivity polls
 * last_error_time and redraws when it differs. Matching is by substring, so a stored entry that
 * contains the argument counts as present.
 */
package hl.doctor.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 错误缓冲器
 */
public class ErrorCache {
    public static Long last_error_time = 0L;
    public static List<String> sys_errors = new ArrayList<String>();
    public ErrorCache() {
    }

    public static boolean has(String logs) {
        for(String _error : sys_errors) {
            if(_error.indexOf(logs) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean add(String logs) {
        for(String _error : sys_errors) {
            // With "disk full" stored, add("disk") finds it and returns false.
            if(_error.indexOf(logs) >= 0) {
                return false;
            }
        }
        sys_errors.add(logs);
        // The timestamp moves only when the list really changes.
        last_error_time = new Date().getTime();
        return true;
    }

    public static boolean del(String logs) {
        // Every entry containing the text is collected before removal so the index loop stays
        // intact. del("disk") removes both "disk full" and "disk slow".
        Set<String> dels = new HashSet<String>();
        for(int i=0; i<sys_errors.size(); i++) {
            if(sys_errors.get(i).indexOf(logs) >= 0) {
                dels.add(sys_errors.get(i));
            }
        }
        if(dels.size() == 0) {
            return false;
        }else {
            for(String del : dels) {
                sys_errors.remove(del);
            }
            last_error_time = new Date().getTime();
            return true;
        }
    }

    public static boolean clr() {
        sys_errors.clear();
        last_error_time = new Date().getTime();
        return true;
    }
}
