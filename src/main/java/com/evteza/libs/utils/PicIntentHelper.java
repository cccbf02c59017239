/*
 * Turns picked-image Uris into file paths, names camera image files after request codes, and
 * watches a captured photo until it is written. A request code packs a type and an id as type *
 * 1000 + id; the obtain methods hand out codes, getUniqueIdByBizCode takes the id back, and
 * getCameraImageFile maps that id to camera_image<id>.jpg in FileUtil.getPicDir().
 * getRequestIdByPath reverses the naming. startCheckImageFileStateTask polls the file on another
 * thread and raises an event once it has content. The take-photo, crop and take-photo-for-crop
 * generators all advance the shared counter mUniqueId.
 */
package com.evteza.libs.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.event.EventDispatcherEnum;

import java.io.File;
import java.io.IOException;

/**
 * 拍照;选择图片类辅助类
 * 
 */
public class PicIntentHelper {
	
	/**
	 * getRequestIdByPath finds these two strings in a path and parses the text between them, so
	 * camera_image7.jpg gives back 7.
	 */
	public static final String sImageNamePrefix = "camera_image";
	public static final String sImageNameSuffix = ".jpg";
	
	/**
	 * One counter shared by three code generators, so their ids come from a single sequence
	 * running 1..999 and then 0.
	 */
	protected static volatile int mUniqueId;

	/** 选择图片业务码范围 **/
	public static final int BIZ_CODE_TYPE_PICK_PICTURE = 1;
	/** 拍照业务码范围 **/
	public static final int BIZ_CODE_TYPE_TAKE_PHOTO = 2;
	/** 剪图业务码范围 **/
	public static final int BIZ_CODE_TYPE_CROP_PHOTO = 3;
	/** 拍照修改业务码范围 **/
	public static final int BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP = 4;
	
	/**
	 * The type is bizCode / 1000 and the id is the remainder, so 2005 is a take-photo request with
	 * id 5. Ids must stay below 1000 or they would read as the next type.
	 */
	public static final int BIZ_CODE_MAX_SCOPE = 1000;
	
	/**
	 * 使用于4.4版本之前
	 * @param context
	 * @param uri
	 * @return
	 */
	public static String handleImageBeforeKitKat(Context context, Uri uri){  
        // Queries the Uri itself with no selection and returns its DATA column.
        return getImagePath(context, uri, null);  
    }  
	
	/**
	 * 使用于4.4版本之后
	 * @param context
	 * @param uri
	 * @return
	 */
	public static String handleImageOnKitKat(Context context, Uri uri){  
        String imagePath = null;  
        // 如果是document类型的Uri，则通过document id处理  
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)){  
            String docId = DocumentsContract.getDocumentId(uri);  
            if("com.android.providers.media.documents".equals(uri.getAuthority())){  
                // The part after the colon is used as the MediaStore _ID to filter the external
                // images table.
                String id = docId.split(":")[1];  
                String selection = MediaStore.Images.Media._ID + "=" + id;  
                imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);  
            }else if("com.android.providers.downloads.documents".equals(uri.getAuthority())){  
                // Newer versions prefix the id: "raw:" carries the file path itself, "msf:" a
                // media store _ID; older ones give a plain download id.
                if (docId.startsWith("raw:")) {
                    imagePath = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + docId.substring(4));
                } else {
                    // A plain numeric id is appended to the public downloads content Uri, and that
                    // row is queried.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));  
                    imagePath = getImagePath(context, contentUri, null);  
                }
            }  
        }else if("content".equalsIgnoreCase(uri.getScheme())){  
            // 如果是content类型的Uri，则使用普通方式处理  
            imagePath = getImagePath(context, uri, null);  
        }else{  
            // 如果是file类型的Uri，直接获取图片路径即可  
            imagePath = uri.getPath();  
        }  
        // Null here means no branch found a path.
        XLog.d(imagePath);
        return imagePath;  
    }  
	
	/**
	 * Returns the DATA column of the first row, or null when there is no cursor or no row. Any
	 * Throwable is caught and printed, so callers only ever see null.
	 */
	public static String getImagePath(Context context, Uri uri, String selection){  
        String path = null;  
        Cursor cursor = null;  
        try {
			// 通过Uri和selection来获取真实的图片路径  
			cursor = context.getContentResolver().query(uri, null, selection, null, null);  
			if(cursor != null){  
			    if(cursor.moveToFirst()){  
			        path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));  
			    }  
			    cursor.close();  
			}  
		} catch (Throwable e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
           
		return path;
    }

	/**
	 * Gives the path only; the file is not created.
	 */
	public static String getCameraImagePathByBizCode(int bizCode) {
		return Uri.fromFile(getCameraImageFile(getUniqueIdByBizCode(bizCode))).getPath();
	}

	/**
	 * Any old file of the same name is deleted and an empty one made, so the polling task sees
	 * length 0 until the camera writes. An IOException is only printed, and the File is returned
	 * anyway.
	 */
	public static File createCameraImageFile(int bizCode) {
		File cameraImage = getCameraImageFile(getUniqueIdByBizCode(bizCode));
		try {
			if(cameraImage.exists()) {
				cameraImage.delete();
			}
			cameraImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cameraImage;
	}

	/**
	 * Takes the id, not the full request code.
	 */
	public static File getCameraImageFile(int requestCode) {
		return new File(FileUtil.getPicDir(), getImageNameWithReqId(requestCode));
	}

	private static String getImageNameWithReqId(int reqId) {
		return sImageNamePrefix + reqId + sImageNameSuffix;
	}

	/**
	 * For "/x/camera_image42.jpg" this gives 42. If parsing fails it shows a toast and returns -1.
	 */
	public static int getRequestIdByPath(String imgPath) {
		String subStr = "";
		int requestCode = -1;
		try {
			int prefixIndex = imgPath.indexOf(sImageNamePrefix);
			int suffixIndex = imgPath.indexOf(sImageNameSuffix);
			subStr = imgPath.substring(prefixIndex + sImageNamePrefix.length(), suffixIndex);
			requestCode = Integer.parseInt(subStr);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.toastMsg("subStr:" + subStr + "----------------requestCode:" + requestCode);
		}
		return requestCode;
	}

	public static void startCheckImageFileStateTask(final String imgPath){
		//单开线程检测，写入完成后发送消息
		TemporaryThreadManager.get().start(new Runnable() {
			
			@Override
			public void run() {
				File cameraImage = new File(imgPath);
				boolean isImgFileFinish = false;
				int i = 0;
				// Up to 15 checks, one second apart. The break skips the sleep once the file has
				// bytes.
				while (!isImgFileFinish && i < 15) {
					long imgFileLength = cameraImage.length();
					XLog.d(imgPath+"----------sCameraImage.length()" + imgFileLength);
					isImgFileFinish = imgFileLength > 0;
					i++;

					if (isImgFileFinish) {
						break;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				if (isImgFileFinish) {
					// 图片超过64K时重新压缩
					if (cameraImage.length() > 1024 * 64) {
						Bitmap cameraBitmap = ImageUtils.getBitmap(imgPath, -1,
								-1);
						if (cameraBitmap != null) {
							cameraImage.delete();
							ImageUtils.compressBitmap(cameraBitmap, imgPath,
									80);
							cameraBitmap.recycle();
						}
					}
					// Sent even if decoding gave null and the file was left as it was. It is not
					// sent if the file stayed empty.
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_IMAGE_FILE_WRITE_COMPLETE, imgPath);
				}
			}
		});
	}
	

	public static boolean isPickPictureRequest(int bizCode) {
		// Codes 1000 to 1999 count as pick requests.
		return BIZ_CODE_TYPE_PICK_PICTURE == bizCode / BIZ_CODE_MAX_SCOPE;
	}

	public static boolean isTakePhotoRequest(int bizCode) {
		return BIZ_CODE_TYPE_TAKE_PHOTO == bizCode / BIZ_CODE_MAX_SCOPE;
	}

	public static boolean isCropPhotoRequest(int bizCode) {
		return BIZ_CODE_TYPE_CROP_PHOTO == bizCode / BIZ_CODE_MAX_SCOPE;
	}
	
	public static boolean isTakePhoto4CropRequest(int bizCode) {
		return BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP == bizCode / BIZ_CODE_MAX_SCOPE;
	}
 
	public static int obtainPickPictureBizCode() {
		synchronized (PicIntentHelper.class) {}
		// Always 1000, with id 0. The counter is not advanced.
		return BIZ_CODE_TYPE_PICK_PICTURE * BIZ_CODE_MAX_SCOPE;
	}
	
	/**
	 * Synchronized on the class, so it takes turns with the other generators. If the counter is
	 * 999, it becomes 0 and the method returns 2000.
	 */
	public  synchronized static int obtainTakePhotoBizCode() {
		mUniqueId++;
		if(mUniqueId >= BIZ_CODE_MAX_SCOPE){
			mUniqueId = 0;
		}
		return mUniqueId + BIZ_CODE_TYPE_TAKE_PHOTO
				* BIZ_CODE_MAX_SCOPE;
	}

	public synchronized static int obtainCropPhotoBizCode() {
		mUniqueId++;
		if(mUniqueId >= BIZ_CODE_MAX_SCOPE){
			mUniqueId = 0;
		}
		return mUniqueId + BIZ_CODE_TYPE_CROP_PHOTO
				* BIZ_CODE_MAX_SCOPE;
	}

	/**
	 * 获取等价的裁剪业务码
	 * 
	 * @param orig
	 * @return
	 */
	public synchronized static int obtainCropPhotoBizCodeByOld(int orig) {
		// Keeps the id and changes only the type, so 2005 becomes 3005, and both name
		// camera_image5.jpg.
		return getUniqueIdByBizCode(orig) + BIZ_CODE_TYPE_CROP_PHOTO
				* BIZ_CODE_MAX_SCOPE;
	}
	
	public synchronized static int  obtainTakePhoto4CropBizCode() {
		mUniqueId++;
		if(mUniqueId >= BIZ_CODE_MAX_SCOPE){
			mUniqueId = 0;
		}
		return mUniqueId + BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP
				* BIZ_CODE_MAX_SCOPE;
	}

	/**
	 * Gives 0 for codes whose type is not 1 to 4.
	 */
	public static int getUniqueIdByBizCode(int bizCode) {
		int id = 0;
		if (isPickPictureRequest(bizCode)) {
			id = bizCode - BIZ_CODE_TYPE_PICK_PICTURE * BIZ_CODE_MAX_SCOPE;
		} else if (isTakePhotoRequest(bizCode)) {
			id = bizCode - BIZ_CODE_TYPE_TAKE_PHOTO * BIZ_CODE_MAX_SCOPE;
		} else if (isCropPhotoRequest(bizCode)) {
			id = bizCode - BIZ_CODE_TYPE_CROP_PHOTO * BIZ_CODE_MAX_SCOPE;
		} else if (isTakePhoto4CropRequest(bizCode)){
			id = bizCode - BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP * BIZ_CODE_MAX_SCOPE;
		}
		return id;
	}

}
