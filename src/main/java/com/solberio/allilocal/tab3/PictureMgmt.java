/*
 * Runs a one-shot picture pick. onCreate shows a camera-or-album dialog, and the chosen activity
 * returns to onActivityResult. That method decodes the image at a reduced size, hands it to
 * setPicture and finishes. Subclasses override only setPicture, to choose where the picture goes.
 */
package com.solberio.allilocal.tab3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.solberio.allilocal.ILocalSingleton;

import java.io.File;
import java.io.InputStream;

/**
 * Picture picker: the user takes a photo or picks one from the album. The picture, scaled down
 * to at most MAX_SIZE pixels a side, is handed on by setPicture, and the screen closes with
 * RESULT_OK. Cancelling closes it with RESULT_CANCELED and leaves the picture as it was.
 */
public class PictureMgmt extends Activity {
	
	/**
	 * Request codes that tell onActivityResult which source answered.
	 */
	private static final int PICK_CAMERA = 1;
	private static final int PICK_ALBUM = 2;
	private static final int MAX_SIZE = 800;
	
	/**
	 * Where the camera writes its photo.
	 */
	private File photoFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the early return below, because onActivityResult on a re-created screen reads
		// the camera photo from this same path.
		photoFile = new File(getExternalCacheDir(), "ilocal_photo.jpg");
		
		// Re-created while the camera or the album was in front: only the result is awaited.
		if (savedInstanceState != null)
			return;
		
		new AlertDialog.Builder(this)
			.setTitle("사진 등록")
			.setItems(new String[] { "사진 촬영", "앨범에서 선택" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// With EXTRA_OUTPUT the camera writes the photo to photoFile. That is why
						// the camera result is read from that file and not from data.
						i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
						startActivityForResult(i, PICK_CAMERA);
					} else {
						startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_ALBUM);
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog closes the screen with the default RESULT_CANCELED.
					finish();
				}
			})
			.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or an image that fails to decode, leaves the result unset, so the
		// caller sees RESULT_CANCELED.
		if (resultCode == RESULT_OK) {
			Bitmap bmp = decode(requestCode == PICK_CAMERA ? Uri.fromFile(photoFile) : data.getData());
			if (bmp != null) {
				setPicture(bmp);
				setResult(RESULT_OK);
			}
		}
		finish();
	}
	
	/**
	 * Hands the picture to the screen that asked for it: DetailCheckin reads it from
	 * ILocalSingleton.bmp.
	 */
	protected void setPicture(Bitmap bmp) {
		ILocalSingleton.getInstance().bmp = bmp;
	}
	
	/**
	 * Decodes the image, halving it until its longer side is at most MAX_SIZE. Returns null when
	 * the image cannot be read.
	 */
	private Bitmap decode(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			
			opts.inSampleSize = 1;
			// Halves until the longer side fits, using integer division. A 3000x2000 image goes
			// 3000, 1500, 750, which gives inSampleSize 4 and about 750x500.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIZE)
				opts.inSampleSize *= 2;
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}
}
