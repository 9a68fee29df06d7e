/*
 * A Runnable that delivers one URL's image through ImageLoader's static notify methods, trying
 * sources in this order: the disk file named by the URL's MD5, then (after a 200 response) the
 * loader's memory cache, then the downloaded body. run() drives the flow. loadFromDisk decodes the
 * file, downsampling to the target view when one is set, and refreshes the memory cache. On a
 * miss, downloadImage fetches the body and readStreamToBitmap either posts GIF bytes to the main
 * thread as they are, or decodes them, caches the bitmap in memory and writes a PNG to disk. The
 * memory cache and cache directory are shared with other tasks through the same MD5 key.
 */
package com.valnolix.ads.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.valnolix.ads.common.cryptor.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

 /**
 * @FileDescription 图片加载任务类
 * @Remark 负责单个图片的加载逻辑，支持本地缓存和网络请求两种方式
 *         实现Runnable接口，可在线程池中执行
 * @Remark 功能包括：图片URL验证、本地缓存读取、网络下载、GIF处理、图片缓存等
 */
public final class ImageLoadTask implements Runnable {
    /**
     * Supplies memoryCache and getCacheDir(); both are shared with other tasks and keyed by
     * Md5Utils.md5(url).
     */
    public final ImageLoader loader;
    // 图片URL地址
    public final String url;
    // 弱引用的目标View，避免内存泄漏
    public final WeakReference targetView;
    // 图片加载回调接口
    public final ImageLoadCallback callback;
    // 是否已取消任务
    public volatile boolean cancelled;

 /**
  * 构造函数：创建图片加载任务
  * @param loader 图片加载器实例
  * @param url 图片URL地址
  * @param view 目标显示View
  * @param callback 图片加载回调接口
  */
 public ImageLoadTask(ImageLoader loader, String url, WeakReference view, ImageLoadCallback callback) {
     // targetView is read only by loadFromDisk to choose a sample size; an empty reference means
     // the image is decoded at full size.
     this.loader = loader;
     this.url = url;
     this.targetView = view;
     this.callback = callback;
 }

 // 简化的构造函数，不绑定具体的View
 public ImageLoadTask(ImageLoader loader, String url, ImageLoadCallback callback) {
     this.loader = loader;
     this.url = url;
     // An empty reference rather than null lets loadFromDisk call get() unconditionally, and the
     // resulting null view skips downsampling.
     this.targetView = new WeakReference(null); // 使用空的WeakReference
     this.callback = callback;
 }

 // 任务执行的主方法
 @Override
 public final void run() {
     // 验证图片URL是否有效
     if (JsonUtils.isNullString(url)) {
         // URL为空，返回错误信息
         IllegalArgumentException illegalArgumentException = new IllegalArgumentException("URL cannot be empty");
         // An empty URL is reported as a failure with no disk or network access, and this path
         // returns before cancelled is reset at the end of run().
         ImageLoadCallback imageLoadCallback = callback;
         ImageLoader.notifyFailure(illegalArgumentException, imageLoadCallback);
         return;
     }

     try {
         // 首先尝试从本地读取和设置图片（缓存优先策略）
         Bitmap bitmap = loadFromDisk();
         // A usable disk bitmap ends the task only when callback is non-null; otherwise control
         // continues to the cancellation check and the download.
         if (bitmap != null && !bitmap.isRecycled() && callback != null) {
             // 本地缓存存在且有效，直接返回缓存图片
             ImageLoadCallback imageLoadCallback = callback;
             ImageLoader.notifySuccess(bitmap, imageLoadCallback);
             return;
         }

         // 缓存不存在或无效，检查任务是否已取消
         if (cancelled) {
             // 任务已取消，返回中断异常
             IOException iOException = new IOException("Task cancelled");
             // Cancellation is honoured only here, between the disk lookup and the network
             // request; a flag set after this point does not stop the download.
             ImageLoadCallback imageLoadCallback = callback;
             ImageLoader.notifyFailure(iOException, imageLoadCallback);
             return;
         }

         // 开始网络下载图片
         downloadImage();
     } catch (Exception e) {
         // 发生异常，通过回调返回错误信息
         ImageLoadCallback imageLoadCallback = callback;
         // IOExceptions from the download or decode, and anything thrown by loadFromDisk, arrive
         // here as a single failure callback; afterwards cancelled is cleared.
         ImageLoader.notifyFailure(e, imageLoadCallback);
     }
     // 重置取消状态
     cancelled = false;
 }

 /**
  * 网络下载图片的方法
  * @throws IOException 网络请求或IO操作异常
  */
 public final void downloadImage() throws IOException {
     InputStream inputStream = null;
     HttpURLConnection connection = null;

     try {
         URL imageUrl = new URL(url);
         connection = (HttpURLConnection) imageUrl.openConnection();
         // HttpURLConnection follows redirects itself, but not a redirect that switches protocol,
         // such as http to https.
         connection.setRequestMethod("GET");
         // 设置连接超时时间为10秒
         connection.setConnectTimeout(10000);
         // 设置读取超时时间为15秒
         connection.setReadTimeout(15000);
         // 自动处理重定向
         connection.setInstanceFollowRedirects(true);

         // 连接到服务器
         connection.connect();

         // 检查HTTP响应码
         int responseCode = connection.getResponseCode();
         // Only HTTP 200 reaches decoding. Any other final status becomes a failure callback
         // rather than an exception, so run()'s catch is not involved.
         if (responseCode == HttpURLConnection.HTTP_OK) {
             // 请求成功，获取输入流
             inputStream = connection.getInputStream();
             // 将输入流转换为Bitmap
             readStreamToBitmap(inputStream);
         } else {
             // HTTP响应错误，返回错误信息
             IOException iOException = new IOException("ImageLoader HTTP error: " + responseCode);
             ImageLoadCallback imageLoadCallback = callback;
             ImageLoader.notifyFailure(iOException, imageLoadCallback);
         }
     } finally {
         // 清理资源，确保输入流和连接被正确关闭
         if (inputStream != null) {
             try {
                 inputStream.close();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
         // 关闭HTTP连接，释放网络资源
         if (connection != null) {
             connection.disconnect();
         }
     }
 }

 /**
  * 将输入流转换为Bitmap的方法
  * @param inputStream 输入流
  * @throws IOException IO操作异常
  */
 public final void readStreamToBitmap(InputStream inputStream) throws IOException {
     // 首先检查内存缓存中是否已有该图片
     String md5Key = Md5Utils.md5(url);
     // The memory cache is checked only after the response arrives, so if another task cached this
     // URL in the meantime, that bitmap wins and this stream is closed unread.
     Bitmap cachedBitmap = (Bitmap) loader.memoryCache.get(md5Key);

     if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
         // 内存缓存中存在有效的Bitmap，直接返回
         ImageLoadCallback imageLoadCallback = callback;
         ImageLoader.notifySuccess(cachedBitmap, imageLoadCallback);
         return;
     } else {
         // 通过流读取位图并存储到内存
         ByteArrayOutputStream byteArrayOutputStream = null;
         byte[] buffer = null;
         try {
             // 创建内存流来存储下载的图片数据
             byteArrayOutputStream = new ByteArrayOutputStream();
             byte[] tempBuffer = new byte[4096];  // 4KB缓冲区
             int bytesRead;

             // 将输入流的所有数据读取到内存流中
             while ((bytesRead = inputStream.read(tempBuffer)) != -1) {
                 byteArrayOutputStream.write(tempBuffer, 0, bytesRead);
             }

             // A read error is printed and leaves buffer null, which becomes an IOException just
             // below; a partial read is never delivered.
             buffer = byteArrayOutputStream.toByteArray();
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             if (byteArrayOutputStream != null) {
                 try {
                     byteArrayOutputStream.close();
                 } catch (Exception e) {
                     // 忽略关闭异常
                 }
             }
         }

         if (buffer == null) {
             throw new IOException("Failed to read image data");
         }

         // 检测是否为GIF格式（通过文件头标识）
         int defaultFlag = VideoFileUtils.DEFAULT_FLAG;
         boolean isGif = false;
         // Buffers shorter than 6 bytes cannot hold the signature and are decoded as ordinary
         // images.
         if (buffer.length >= 6) {
             // 检查GIF文件头：47 49 46 38 (GIF8) 和 39 61 或 37 61 (9a/7a)
             isGif = (buffer[0] == 0x47 && buffer[1] == 0x49 && buffer[2] == 0x46 && buffer[3] == 0x38)
                     && (buffer[4] == 0x39 || buffer[4] == 0x37) && buffer[5] == 0x61;
         }

         if (isGif) {
             // 处理GIF图片：在主线程将字节数组回调给上层处理
             GifCallbackTask callbackRunnable = new GifCallbackTask(callback, buffer);
             // GIF bytes skip decoding and both caches, so a later load of the same GIF URL finds
             // no entry from this task. GifCallbackTask delivers the bytes on the main thread.
             ThreadUtils.mainHandler.post(callbackRunnable);
             return;
         }

         // 非GIF图片：转换为Bitmap进行处理
         Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
         if (bitmap == null) {
             throw new IOException("Failed to decode image stream");
         } else {
             // 将Bitmap存入内存缓存
             loader.memoryCache.put(Md5Utils.md5(url), bitmap);
             // 通过回调返回Bitmap
             ImageLoadCallback imageLoadCallback = callback;
             ImageLoader.notifySuccess(bitmap, imageLoadCallback);

             // 同时将图片保存到磁盘缓存
             String filename = Md5Utils.md5(url);
             File imgFile = new File(loader.getCacheDir(), filename);

             FileOutputStream fos = null;
             try {
                 fos = new FileOutputStream(imgFile);
                 // 使用PNG格式保存
                 bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                 fos.flush();
             } catch (IOException e) {
                 e.printStackTrace();
             } finally {
                 // 确保文件输出流被正确关闭
                 if (fos != null) {
                     try {
                         fos.close();
                     } catch (IOException e) {
                         // 忽略关闭异常
                     }
                 }
             }
         }
     }
 }

 /**
  * 从磁盘加载图片的方法
  * @return 成功时返回Bitmap，失败时返回null
  */
 public final Bitmap loadFromDisk() {
     // 根据图片URL生成本地文件名
     String filename = Md5Utils.md5(url);

     // 获取本地缓存文件
     File imgFile = new File(loader.getCacheDir(), filename);
     // Zero-length files count as missing, so an empty file leads to a fresh download.
     if (imgFile.exists() && imgFile.length() > 0) {
         // 第一次解析：只获取图片尺寸信息，不加载到内存
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         // The bounds-only pass fills outWidth and outHeight without allocating pixels; those
         // sizes drive both the sample size and the reuse check.
         BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

         // 获取目标View并进行尺寸优化
         View view = (View) targetView.get();
         if (null != view) {
             // 获取查看图片的控件的宽高
             int viewWidth = view.getWidth();
             int viewHeight = view.getHeight();

             // With a view present, the default is 2, which applies while the view is not laid out
             // yet (width or height 0).
             int inSampleSize = 2;
             if (viewWidth != 0 && viewHeight != 0) {
                 // 根据view的大小来计算压缩的inSampleSize
                 int i = options.outHeight;
                 int j = options.outWidth;

                 // Example: a 1000x800 image in a 200x100 view gives halves of 500 and 400. The
                 // loop checks 400>=100 and 500>=200, giving 2; then 200>=100 and 250>=200, giving
                 // 4; then 100>=100 but 125<200, so it stops. inSampleSize is 4 and the image
                 // decodes at about 250x200.
                 if (i > viewHeight || j > viewWidth) {
                     int heightRatio = i / 2;
                     int widthRatio = j / 2;

                     inSampleSize = 1;
                     while (heightRatio / inSampleSize >= viewHeight && widthRatio / inSampleSize >= viewWidth) {
                         inSampleSize *= 2;
                     }
                 } else {
                     inSampleSize = 1;
                 }
             }

             options.inSampleSize = inSampleSize;
         }

         options.inJustDecodeBounds = false;

         // 尝试复用内存中的Bitmap缓存，减少内存分配
         options.inMutable = true;

         // 从内存缓存中查找可复用的Bitmap
         Bitmap bitmap = null;
         // A reuse candidate must be this URL's own cache entry, be mutable and have the same
         // full-size dimensions and config as the file.
         for (Object cachedValue : loader.memoryCache.snapshot().values()) {
             // The loop walks a snapshot, so puts from other tasks cannot disturb iteration.
             // inPreferredConfig is left at its default, so only ARGB_8888 entries can match.
             Bitmap cachedBitmap = (Bitmap) cachedValue;
             if (cachedBitmap == loader.memoryCache.get(filename) &&
                 cachedBitmap.isMutable() &&
                 cachedBitmap.getWidth() == options.outWidth &&
                 cachedBitmap.getHeight() == options.outHeight &&
                 cachedBitmap.getConfig() == options.inPreferredConfig) {
                 bitmap = cachedBitmap;
                 break;
             }
         }

         options.inBitmap = bitmap;
         // If the decoder cannot reuse inBitmap, BitmapFactory throws IllegalArgumentException,
         // which run() reports as a failure.
         bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

         // The decoded, possibly downsampled bitmap replaces the memory entry, so a later
         // readStreamToBitmap hit may return this smaller version.
         if (bitmap != null) {
             // 将解析出的Bitmap存入内存缓存
             loader.memoryCache.put(Md5Utils.md5(url), bitmap);
         }

         return bitmap;
     } else {
         // 本地文件不存在或为空文件
         return null;
     }
 }
}
