/*
 * Gets a square avatar image from the camera or the gallery, crops it with the system crop
 * activity, saves it and passes the saved path to native code through onImageSaved. init must run
 * first, because it stores the activity and the storage directory in static fields. openCamera and
 * openPhoto request any missing permissions, re-run themselves after a grant, and then start an
 * activity with their request code. The host activity has to forward its results to
 * onActivityResult. That method sends a camera or gallery result to startPhotoZoom, which starts
 * the crop with PHOTORESOULT. The crop result is then decoded from uritempFile, saved under the
 * app's files directory and reported. The static fields carry state between these steps, so only
 * one pick can be in progress at a time.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velverel.plugin.helper.MoYuLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Static methods and instance methods share the same static fields, so the singleton and the
 * static entry points act on one shared state.
 */
public class ImagePicker {

    public static final int NONE = 0;
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, so they
     * must stay distinct.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Folder under the public Pictures directory that holds the gallery copy and the crop output.
     */
    public static final String IMAGE_AVATER = "avatar_image";
    /**
     * The camera file name never changes, so each new capture replaces the previous one.
     */
    public static final String IMAGE_CAMERA = "koa_camera_justicewar";
    public static final String IMAGE_PHOTO = "koa_photo_justicewar";

    /**
     * Holds the camera file name between capture and result, then the full saved path after a
     * crop; openCamera sets it again before each capture.
     */
    private static String mFileName; //文件名字
    private static String mFilePath; //文件存储路径
    /**
     * Set by startPhotoZoom and read when the PHOTORESOULT result arrives.
     */
    private static Uri uritempFile; //文件地址

    private static ImagePicker instance;
    private static Activity activity;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ImagePicker getInstance(){
        if(instance == null){
            instance = new ImagePicker();
        }
        return instance;
    }

    /**
     * FileUtils.init is called before getFileDir, and a separator is added so the path can be used
     * as a directory prefix.
     */
    public void init(Activity act){
        FileUtils.init();
        mFilePath = FileUtils.getFileDir() +File.separator;
        activity = act;
    }


    /**
     * Reads the picked content through the content resolver and writes it to the local file with
     * copyStream; if the resolver returns no stream, nothing is written.
     */
    public void copyFile(Context context,Uri from,File to){
        InputStream input = null;
        try{
            input = context.getContentResolver().openInputStream(from);
            if(input ==null){
                return;
            }
            OutputStream out = new FileOutputStream(to);
            copyStream(input,out);
            input.close();
            out.close();

        }catch(Exception e){
            e.printStackTrace();
            // No half-copied file is left, so the crop reads the picked image itself.
            to.delete();
        }
    }

    /**
     * Retries a read or write exception up to three tries in all, then throws it, so a persistent
     * stream error ends the copy. The buffer is 5 MiB (1024 * 5120).
     */
    private void copyStream(InputStream in,OutputStream out) throws Exception {
        byte[] buffer = new byte[1024*5120];
        // 出错时重新尝试读取
        for (int tries = 1; ; tries++) {
            try{
                int count;
                while((count = in.read(buffer))!=-1){
                    out.write(buffer, 0, count);
                }
                return;
            }catch (Exception e){
                if (tries == 3) throw e;
                e.printStackTrace();
            }
        }
    }


    /**
     *从相册获取图片
     */
    public static void openPhoto(){
        // Without write permission it requests it with code 30; after a grant it checks again and
        // calls itself, so it reaches the picker branch. A denial does nothing.
        int hasWritePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE}; //读写存储卡权限
            StaticUtil.requestPermission(activity, perms, 30, new StaticUtil.ZbPermissionCallback() {
                @Override
                public void permissionSuccess(int i) {
                    if(i == 30){
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            openPhoto();
                        }
                    }

                }

                @Override
                public void permissionFail(int i) {

                }
            });
        }else {
            Intent intent = new Intent();
            // Below API 19 it uses GET_CONTENT with an image type; from 19 on it uses PICK on the
            // MediaStore images collection. Both results come back as PHOTOZOOM.
            if (Build.VERSION.SDK_INT < 19) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType(IMAGE_UNSPECIFIED);

            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            }


            activity.startActivityForResult(intent, PHOTOZOOM);
        }
    }

    /**
     * Asks for camera permission first, then for storage, and each grant calls openCamera again so
     * every check is repeated from the top. For example, with neither granted: CAMERA is requested
     * with code 20 and granted, storage is requested with code 30 and granted, then openCamera
     * runs again and starts the capture.
     */
    public static void openCamera(){
        int hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.CAMERA}; //相机权限

            StaticUtil.requestPermission(activity, perms, 20, new StaticUtil.ZbPermissionCallback() {
                @Override
                public void permissionSuccess(int i) {
                    if(i == 20){
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            int hasWritePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE}; //读写存储卡权限

                                StaticUtil.requestPermission(activity, perms, 30, new StaticUtil.ZbPermissionCallback() {
                                    @Override
                                    public void permissionSuccess(int i) {
                                        if(i == 30){
                                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                openCamera();
                                            }
                                        }

                                    }

                                    @Override
                                    public void permissionFail(int i) {

                                    }
                                });
                            } else {
                                openCamera();
                            }

                        }

                    }

                }

                @Override
                public void permissionFail(int i) {

                }
            });
        }else {
            //开启存储权限
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE}; //存储权限
                StaticUtil.requestPermission(activity, perms, 30, new StaticUtil.ZbPermissionCallback() {
                    @Override
                    public void permissionSuccess(int i) {
                        if(i == 30){

                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                openCamera();
                            }
                        }

                    }

                    @Override
                    public void permissionFail(int i) {

                    }
                });

            }else{
                //开启相机
                String status = Environment.getExternalStorageState();

                // The capture starts only when external storage is mounted; otherwise the call is
                // only logged and no activity starts.
                if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
                    File mImageDir = new File(mFilePath);
                    if (!mImageDir.exists())
                        mImageDir.mkdirs();
                    // 用户头像临时照片名
                    mFileName = IMAGE_CAMERA+".jpg";

                    File mCurrentPhotoFullFile = new File(mImageDir, mFileName);
                    // The old capture is deleted so that the exists check in onActivityResult only
                    // sees a photo from this capture.
                    if(mCurrentPhotoFullFile.exists()){
                        mCurrentPhotoFullFile.delete();
                    }
                    // Passes the target file and PHOTOHRAPH, so the camera result is matched to
                    // this capture.
                    FileUtils.startActionCapture(activity, mCurrentPhotoFullFile, PHOTOHRAPH);
                } else {
                    MoYuLog.i("main sdcard not exists");
                }

            }

        }
    }

    /**
     * The camera branch comes before the null-data check, so a capture result with no intent is
     * still handled from the saved file.
     */
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == PHOTOHRAPH) {
            File mImageDir = new File(mFilePath);

            if (!mImageDir.exists()) {
                mImageDir.mkdirs();
            }

            File mCurrentPhotoFullFile = new File(mImageDir, mFileName);
            Uri mUri = null;

            // Crops only when the capture file exists, passing no copy file so startPhotoZoom uses
            // this URI as it is.
            if(mCurrentPhotoFullFile.exists()){
                mUri  = FileUtils.getUriForFile(activity,mCurrentPhotoFullFile);
                startPhotoZoom(mUri,requestCode,null);
            }

        }
        if(data==null){
            return;
        }
        if (requestCode == PHOTOZOOM) {
            if (data.getData() == null) {
                return;
            }
            Uri uri = data.getData();

            // The gallery pick is copied to Pictures/avatar_image/koa_photo_justicewar.jpg, and
            // the empty file is created first; if that creation fails, the result is dropped.
            File f = new File(Environment

                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),IMAGE_AVATER);
            if (!f.exists()) {
                f.mkdirs();
            }

            File currentPhotoUri= new File(f,IMAGE_PHOTO+".jpg");

            if(!currentPhotoUri.exists()){
                try {
                    currentPhotoUri.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return ;
                }

            }

            // Below Lollipop, when clip data is present, the first clip item's URI replaces the
            // intent's data URI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Uri imageUri[] = new Uri[] { uri };
                ClipData clip = data.getClipData();

                if (null != clip) {
                    for (int i = 0; i < clip.getItemCount(); ++i) {
                        imageUri[i] = clip.getItemAt(i).getUri();


                    }
                }
                uri = imageUri[0];
            }

            if(uri!=null){
                // Copies first, then crops; startPhotoZoom uses the copy whenever it still exists.
                copyFile(activity,uri,currentPhotoUri);
                startPhotoZoom(uri,requestCode,currentPhotoUri);
            }

        }

        //设置裁剪之后的图片
        if (requestCode == PHOTORESOULT) {
            data.getExtras();
            Bitmap photo = null;
            // The crop writes its image to uritempFile rather than returning it in the intent,
            // because return-data is false, so the bitmap is decoded from that file.
            if (uritempFile != null) {
                try (InputStream in = activity.getContentResolver().openInputStream(uritempFile)) {
                    photo = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A crop output that is missing or can't be decoded saves nothing.
                if (photo == null) {
                    return;
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);

                // A random UUID gives each saved avatar its own path in the app files directory,
                // and mFileName now holds that full path.
                mFileName = activity.getFilesDir()+"/@ci_" + UUID.randomUUID().toString()+".jpg";
                saveMyBitmap(mFileName, photo);
                // The native side receives the path only after saveMyBitmap returns.
                onImageSaved(mFileName);
            }
        }
    }
    /**
     * 裁剪图片方法实现 第二个参数为是相册还是相机
     */
    public void startPhotoZoom(Uri uri,int requestCodeValue,File currentPhotoUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if(currentPhotoUri!=null&&currentPhotoUri.exists()){
            uri = FileUtils.getUriForFile(activity, currentPhotoUri);
        }
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", false);
        File f = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),IMAGE_AVATER);
        if (!f.exists()) {
            f.mkdirs();
        }
        // The crop output always goes to the same small.jpg, so each crop overwrites the one
        // before.
        File currentPhotoUriTempFile = new File(f,"small"+".jpg");
        if(!currentPhotoUriTempFile.exists()){
            try {
                currentPhotoUriTempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // A plain file URI for the output, which the PHOTORESOULT branch later opens through the
        // content resolver.
        uritempFile = Uri.fromFile(currentPhotoUriTempFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Creates the target file and writes mBitmap to it as a JPEG at quality 70; I/O errors are
     * printed and not passed back.
     */
    public void saveMyBitmap(String bitName, Bitmap mBitmap) {
        File f = new File(bitName);
        try {
            // A failure here is ignored; opening the FileOutputStream below also creates the file
            // if it is missing.
            f.createNewFile();
        } catch (IOException e) {
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int left = 0;
        int top = 0;
        int right = 100;
        int bottom = 100;
        Rect mRect = new Rect(left, top, right, bottom);
        canvas.drawBitmap(mBitmap, null, mRect, null);

        FileOutputStream fOut = null;

        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        mBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }



    /**
     * Implemented in native code; it is called with the absolute path of each saved avatar.
     */
    public static native void onImageSaved(String url);
}
