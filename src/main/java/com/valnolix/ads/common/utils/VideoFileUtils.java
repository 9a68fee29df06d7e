/*
 * Static helpers for cached ad video files: writing text to a file, resolving the app cache
 * directory, and judging whether a file looks like playable video. isValidVideoFile chains its
 * checks from cheapest to costliest: existence and readability, a 1 KB minimum size, an extension
 * whitelist through isVideoExtension, then a header check through isVideoHeaderValid. It stops at
 * the first failure and logs the reason.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

import com.valnolix.ads.common.log.AdLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * @ClassName VideoFileUtils
 * @Description 视频文件工具类
 */
public final class VideoFileUtils {

    /**
     * Overwrites the file with the UTF-8 bytes of content, creating it if missing. Errors,
     * including null content or a missing parent directory, are printed and swallowed, so the
     * caller gets no failure signal.
     */
    public static void writeString(File file, String content) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(content.getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 验证文件是否为有效的视频文件
     * 通过检查文件头魔数来验证
     */
    public static boolean isVideoHeaderValid(File file) {
        // Up to 12 bytes are taken in a single read call. A short file or a short read leaves
        // fewer, and every check below is gated on how many bytes actually arrived.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] header = new byte[12]; // 读取前12个字节用于验证
            int bytesRead = inputStream.read(header);
            
            // An empty file makes read return -1, so it is rejected here before the size fallback
            // is reached.
            if (bytesRead < 4) {
                return false;
            }
            
            // 检查 MP4 文件头 (ftyp box)
            if (bytesRead >= 8) {
                // MP4: 检查是否包含 "ftyp" 标记
                if (header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p') {
                    return true;
                }
            }
            
            // 检查 AVI 文件头 (RIFF AVI)
            if (bytesRead >= 12) {
                // RIFF must sit at bytes 0 to 3 and the AVI tag with its trailing space at bytes 8
                // to 11, so a RIFF file of another kind, such as WAVE, does not match.
                if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                        && header[8] == 'A' && header[9] == 'V' && header[10] == 'I' && header[11] == ' ') {
                    return true;
                }
            }
            
            // 检查 WebM 文件头 (EBML)
            if (bytesRead >= 4) {
                // Bytes are masked with 0xFF because Java bytes are signed; without the mask,
                // header[2] compared with 0xDF could never be equal.
                if ((header[0] & 0xFF) == 0x1A && (header[1] & 0xFF) == 0x45 
                        && (header[2] & 0xFF) == 0xDF && (header[3] & 0xFF) == 0xA3) {
                    return true;
                }
            }

            // 检查 MP4 文件头 (ftyp box) - 备用检查
            if (bytesRead >= 8) {
                if (header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p') {
                    return true;
                }
            }

            // 检查 FLV 文件头
            if (bytesRead >= 3) {
                // Only three bytes are compared here, but reaching this point already required at
                // least four.
                if (header[0] == 'F' && header[1] == 'L' && header[2] == 'V') {
                    return true;
                }
            }
            
            // 如果无法识别格式，但文件大小合理，也认为可能是有效文件
            // 有些视频格式可能没有标准的文件头
            if (file.length() > 10 * 1024) { // 大于10KB
                // Any unrecognized file over 10240 bytes is accepted. Example: a 50 KB file of
                // arbitrary bytes returns true here, while an unrecognized 8 KB file returns
                // false.
                AdLog.info("FileUtil", "Unknown video file header, but file size is reasonable: " + file.getName());
                return true;
            }
            
            return false;
        } catch (Exception e) {
            // Any read error, such as a missing file, yields false. The finally block closes the
            // stream whichever path returned.
            AdLog.error("FileUtil", "Error reading video file header: " + file.getName(), e);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    AdLog.error("FileUtil", "Error closing file input stream", e);
                }
            }
        }
    }
    
    /**
     * 获取缓存目录
     * 返回应用内部存储缓存目录
     */
    public static File getCacheDirectory(Context context) {
        // Returns null for a null context or when getCacheDir throws, so callers must check for
        // null.
        if (context == null) {
            return null;
        }
        
        try {
            return context.getCacheDir();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 验证文件扩展名是否为支持的视频格式
     */
    public static boolean isVideoExtension(String extension) {
        // Expects the leading dot, as isValidVideoFile passes it, and compares case-insensitively.
        // Example: ".MP4" matches, but "mp4" does not.
        if (extension == null) {
            return false;
        }
        String ext = extension.toLowerCase();
        return ext.equals(".mp4") 
                || ext.equals(".3gp") 
                || ext.equals(".webm") 
                || ext.equals(".mkv") 
                || ext.equals(".avi")
                || ext.equals(".mov")
                || ext.equals(".flv")
                || ext.equals(".m4v")
                || ext.equals(".ts")
                || ext.equals(".m3u8");
    }
    
    /**
     * 验证文件是否为有效的视频文件（综合检查）
     */
    public static boolean isValidVideoFile(File file) {
        // File-system checks come first, so no stream is opened for missing or unreadable files.
        if (file == null || !file.exists() || !file.canRead()) {
            return false;
        }
        
        try {
            // Files under 1024 bytes are rejected before any extension or header work. Between 1
            // KB and 10 KB, a file passes only if its header is recognized.
            long fileSize = file.length();
            
            // 最小文件大小检查（至少1KB）
            if (fileSize < 1024) {
                AdLog.warn("FileUtil", "Video file too small: " + fileSize + " bytes");
                return false;
            }
            
            // 检查文件扩展名
            String fileName = file.getName().toLowerCase();
            String extension = "";
            if (fileName != null && !fileName.isEmpty()) {
                // The dot may be neither the first nor the last character, so names like ".mp4" or
                // "clip." give an empty extension and fail the whitelist. Example: "ad.video.MP4"
                // is lowercased to "ad.video.mp4" and gives ".mp4".
                int lastDot = fileName.lastIndexOf('.');
                if (lastDot > 0 && lastDot < fileName.length() - 1) {
                    extension = fileName.substring(lastDot);
                }
            }
            
            if (!isVideoExtension(extension)) {
                AdLog.warn("FileUtil", "Unsupported video file extension: " + fileName);
                return false;
            }
            
            // 检查文件头是否有效
            if (!isVideoHeaderValid(file)) {
                AdLog.warn("FileUtil", "Video file header validation failed: " + fileName);
                return false;
            }

            AdLog.info("FileUtil", "Video file validation passed: " + fileName + ", size: " + (fileSize / 1024) + "KB");
            return true;
        } catch (Exception e) {
            AdLog.error("FileUtil", "Error validating video file: " + file.getName(), e);
            return false;
        }
    }

    static {
        HashMap<Integer, String[]> units = new HashMap<Integer, String[]>();
        final String[] COMMON = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        units.put(Integer.valueOf(1024), COMMON);
        final String[] IEC = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB"};
        units.put(Integer.valueOf(1000), IEC);
    }

    public static final int DEFAULT_FLAG = 0x00;

}
