/*
 * Wraps a native barcode detector: camera frames go through a shared instance, while image files
 * are downscaled toward 1280x720, copied to raw pixels and decoded by a fresh instance. Every
 * decode runs under the CodeDetector class lock, so native calls from the frame path and the file
 * path never overlap. The native side returns rows of strings, and parseDecodedData turns them
 * into DecodeCodeInfo objects. The file path initialises its instance with the decoded size before
 * calling distinguish and releases it afterwards.
 */
package com.syletix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.soupdate.SoUpdateManager;
import com.zxing.DecodeMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CodeDetector {

  /**
   * Packs four characters into one int, with the last character in the lowest byte; the value is
   * passed to initByPixelType to name the pixel layout.
   */
  public  static final int PIXEL_TYPE_RGBA8 = ('A' << 24) | ('B' << 16) | ('G' << 8) | 'R';
  public  static final int PIXEL_TYPE_NV21  = ('1' << 24) | ('2' << 16) | ('V' << 8) | 'N';

  /**
   * Returns one string row per detected code, in the layout that parseDecodedData reads.
   */
  public native String[][] distinguish(byte[] img, int imgSize,boolean isScreenshot);
  public native void setSavePath(String path);
  public native void init(int width, int height);
  public native void initDowngrade(int width, int height);
  public native void initByPixelType(int width, int height, int pixelType);
  public native void initByPixelTypeDowngrade(int width, int height, int pixelType);
  public native boolean initConfig(String config);
  public native void setROI(int x, int y, int width, int height);
  public native void release();


    static {
        System.loadLibrary("opencv");
        String msg ;
        // The bundled library is loaded only when SoUpdateManager.loadSo returns false, and that
        // fallback is logged and recorded under so_update_info.
        if(!SoUpdateManager.loadSo(ApplicationUtil.getContext())){
            System.loadLibrary("beecode_adr");
            msg = "load so in apk:beecode_adr";
            Logger.info("so_update_info", msg);
            UELogHelper.getInstanceFor(ApplicationUtil.getContext()).saveKeyValue("so_update_info", msg);
        }
    }

	/**
	 * 单例CodeDetector
	 */
	private static volatile CodeDetector mCodeDetector = null;

	private int  mNativeCodeDetectorID = 0;

	private CodeDetector() {}

	/**
	 * Double-checked locking: the volatile field lets the unlocked check see a fully built object,
	 * and the second check inside the lock stops two threads from each creating one.
	 */
	public static CodeDetector getInstance(){
		if (mCodeDetector == null) {
			synchronized(CodeDetector.class) {
				if (mCodeDetector == null){
					mCodeDetector = new CodeDetector();
				}
			}
		}
		return mCodeDetector;
	}

	/**
	 * Gives an object separate from the singleton, with its own native state.
	 */
	public static CodeDetector newInstance() {
		return new CodeDetector();
	}


  /**
   * @param frameData 扫描到的图像信息
   * @param datalen 长度
   * @param isSaveFrame 是否保存当前帧图
   */
  public List<DecodeCodeInfo> getDecodeCodeInfoList(byte[] frameData,int datalen,boolean isSaveFrame){
    // Passes a null save folder to the native side.
    return getDecodeCodeInfoList(frameData,datalen,null,isSaveFrame);
  }

  public List<DecodeCodeInfo> getDecodeCodeInfoList(byte[] frameData,int datalen,String saveFrameDir,boolean isSaveFrame){
    // This lock is shared with getDecodeCodeInfoListByImage, so setSavePath and distinguish cannot
    // interleave with another decode.
    synchronized (CodeDetector.class) {
      if (frameData != null) {
        setSavePath(saveFrameDir);
        String[][] decodeData = distinguish(frameData, datalen,isSaveFrame);
        return parseDecodedData(decodeData);
      }
      // A null frame gives null, not an empty list.
      return null;
    }
  }

  @Nullable
  public static List<DecodeCodeInfo> getDecodeCodeInfoListByImage(String path){

    synchronized (CodeDetector.class) {
      if(TextUtils.isEmpty(path))return null;
      File file = new File(path);
      if(!file.exists()) return null;

      final int maxWidth = 1280;
      final int maxHeight = 720;
      // 按1280*720计算采样率
      BitmapFactory.Options options = new BitmapFactory.Options();
      // First pass reads only the dimensions, without allocating pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      if(options.outWidth<=0 || options.outHeight<=0) return null;

      int width = 1;
      int height = 1;
      // The long side is compared with 1280 and the short side with 720, so portrait and landscape
      // images get the same factor. Example: 4000x3000 gives 4000/1280+1 = 4 and 3000/720+1 = 5,
      // so sampleSize is 5.
      int maxW = Math.max(options.outHeight, options.outWidth);
      if(maxW>maxWidth){
        width = maxW / maxWidth+1;
      }
      int minH = Math.min(options.outHeight, options.outWidth);
      if(minH>maxHeight){
        height = minH / maxHeight+1;
      }
      int sampleSize = Math.max(width,height);

      options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;
      Bitmap bmp = BitmapFactory.decodeFile(path,options);
      if(bmp==null) return null;
      int finalWidth = bmp.getWidth();
      int finalHeight = bmp.getHeight();

      List<DecodeCodeInfo> infoList = null;

      CodeDetector codeDetector = null;

      try {
        long decodebegin = System.currentTimeMillis();
        // Copies the decoded pixels as raw bytes in the bitmap's own layout; they are handed to
        // the native side as PIXEL_TYPE_RGBA8.
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(buffer);

        byte[] frameData = buffer.array();
        // Outside production builds, the raw pixel bytes are also dumped to the external cache
        // folder.
        if(!GlobalEnv.isProduct()) {
          File externalCacheDir = ApplicationUtil.getContext().getExternalCacheDir();
          if(externalCacheDir!=null)saveImage(frameData,externalCacheDir.getPath(),"scanImageARGB");
        }

        Logger.info("CodeDetector", "width,height:" + finalWidth+","+finalHeight);
        Logger.info("CodeDetector", "compressBitmapTime:"+(System.currentTimeMillis()-decodebegin));
        if(frameData==null)return null;

        // A separate object keeps the singleton's native size and settings untouched; it is
        // released right after parsing.
        codeDetector = new CodeDetector();
        if(DecodeMode.isDowngrade()) {
          codeDetector.initByPixelTypeDowngrade(finalWidth,finalHeight,PIXEL_TYPE_RGBA8);
        }else {
          codeDetector.initByPixelType(finalWidth, finalHeight,PIXEL_TYPE_RGBA8);
        }
        String[][] decodeData = codeDetector.distinguish(frameData, frameData.length,false);

        infoList = codeDetector.parseDecodedData(decodeData);
        codeDetector.release();
        Logger.info("CodeDetector", "decodeTime:"+(System.currentTimeMillis()-decodebegin));

      } catch (Exception e) {
          // Any exception leaves infoList null, so the caller gets null.
          e.printStackTrace();
      }

      return infoList;
    }
  }

 /**
  * Writes the bytes as they are, with no header, to dir/fileName, creating missing folders and
  * replacing an existing file; failures are only printed.
  */
 public static void saveImage(byte[] frameData,String dir,String fileName){

    File file = null;
   FileOutputStream out = null;
   BufferedOutputStream stream = null;
  try {
   File fileFolder = new File(dir);
   if (!fileFolder.exists()) {
    fileFolder.mkdirs();
   }
   file = new File(dir + File.separator + fileName);
   out = new FileOutputStream(file);
   stream = new BufferedOutputStream(out);
   stream.write(frameData);
  } catch (Exception e) {
   e.printStackTrace();
  } finally {
   if (stream != null) {
    try {
     stream.close();
    } catch (IOException e1) {
     e1.printStackTrace();
    }
   }
   if (out != null) {
    try {
     out.close();
    } catch (IOException e) {
     e.printStackTrace();
    }
   }
  }
 }
	/**
	 * A null input gives null, an empty array gives an empty list, and null rows are skipped.
	 */
	private List<DecodeCodeInfo> parseDecodedData(String[][] decodeData) {
		if(decodeData == null) {
			return null;
		}
		List<DecodeCodeInfo> dataList = new ArrayList<DecodeCodeInfo>();
		for(int i = 0; i < decodeData.length; i++) {
			if(decodeData[i] != null) {
				DecodeCodeInfo data = new DecodeCodeInfo();
				for(int j = 0; j < decodeData[i].length; j++) {
					// Column 0 is the integer code type, column 1 the decoded text, and each later
					// column an "x,y" point. Example: {"1","abc","10,20","30,40"} gives type 1,
					// text "abc" and two points; a malformed number throws NumberFormatException.
					if(j == 0) {
						data.setCodeType(Integer.parseInt(decodeData[i][0]));
					}else if(j == 1) {
						data.setDecodeResult(decodeData[i][1]);
					}else {
						String[] xy = decodeData[i][j].split(",");
						data.addPoint(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
					}
				}
				dataList.add(data);
			}
		}

		return dataList;
	}
	/**
	 * 回收而且释放引用，释放之后重新调用getInstance()会获取新的CodeDetector对象
	 */
	public void releaseAll(){
		release();
		mCodeDetector  = null;
	}
	
}
