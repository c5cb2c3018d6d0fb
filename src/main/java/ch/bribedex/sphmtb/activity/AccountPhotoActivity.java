package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AccountPhotoActivity  extends SherlockFragmentActivity {

    private static final int SELECT_USER_AVATAR = 0;
    private static final int TAKE_PHOTO_AVATAR = 1;

    private Activity activity;
    private Button imgBtnPhoto; /**< Button for take a photo. */
    private Button btnSearchPhoto; /**< Button for search a photo in the phone memory / Gallery. */
    private Button btnRotateRight; /**< Button for rotate the photo selected 90 degrees to the right. */
    private Button btnRotateLeft; /**< Button for rotate the photo selected 90 degrees to the left. */
    private ImageView imgPhoto; /**< User selected image view. */
    private String from; /**< Value received from the SourceActivity to know where we come from. */

    private TextView txtUserName; /**< First and last name of the user got from the profile settings saved in the preferences. */
    private Button btnSave;
    private boolean isPhotoChanged = false;


    /**
     *
     * On start initialize all the activity views and variables.
     *
     * @param savedInstanceState
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_photo);

        System.gc();
        activity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //- Set buttons, listeners and views
        imgBtnPhoto     = (Button) findViewById(R.id.aAccountPhoto_imgTakePhoto);
        imgPhoto        = (ImageView) findViewById(R.id.aAccountPhoto_imgPhoto);
        btnRotateLeft   = (Button) findViewById(R.id.aAccountPhoto_imgPhotoRotateLeft);
        btnRotateRight  = (Button) findViewById(R.id.aAccountPhoto_imgPhotoRotateRight);
        btnRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap avatarBitmap = ((BitmapDrawable)imgPhoto.getDrawable()).getBitmap();
                int w = avatarBitmap.getWidth();
                int h = avatarBitmap.getHeight();

                // Setting post rotate to 90
                Matrix mtx = new Matrix();
                mtx.postRotate(90);

                // Rotating Bitmap & render result on ImageView
                Bitmap Output = Bitmap.createBitmap(avatarBitmap, 0, 0, w, h, mtx, true);
                imgPhoto.setImageBitmap(Output);
                isPhotoChanged = true;
            }
        });

        btnRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap avatarBitmap = ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap();
                int w = avatarBitmap.getWidth();
                int h = avatarBitmap.getHeight();

                // Setting post rotate to -90
                Matrix mtx = new Matrix();
                mtx.postRotate(-90);

                // Rotating Bitmap & render result on ImageView
                Bitmap Output = Bitmap.createBitmap(avatarBitmap, 0, 0, w, h, mtx, true);
                imgPhoto.setImageBitmap(Output);
                isPhotoChanged = true;
            }
        });

        txtUserName = (TextView) findViewById(R.id.aAccountPhoto_lblUserName);
        String username = PrefUtils.getString(activity, R.string.settings_profile_user_firstname_key, " ");
        username += " " + PrefUtils.getString(activity, R.string.settings_profile_user_lastname_key, " ");
        txtUserName.setText(username);
        from = this.getIntent().getExtras().getString("SourceActivity");

        btnSave = (Button) findViewById(R.id.aAccountPhoto_btnCreateAccount);
        btnSave.setText(getResources().getString(R.string.various_save));

        imgBtnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, TAKE_PHOTO_AVATAR);
                }
            }
        });

        btnSearchPhoto = (Button) findViewById(R.id.aAccountPhoto_imgSearchPhoto);

        btnSearchPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_USER_AVATAR);
            }
        });

        // Keep a copy of the current avatar so that it can be restored when going back
        File file = getFileStreamPath("avatar.png");
        if (file.exists()) {
            Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(avatarBitmap == null)
                imgPhoto.setImageResource(R.drawable.profile_empty);
            else
                imgPhoto.setImageBitmap(avatarBitmap);

            FileOutputStream out = null;
            try {
                out = openFileOutput("temp_avatar.png", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            ((BitmapDrawable)imgPhoto.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPhotoChanged) {
                    FileOutputStream out = null;
                    try {
                        out = openFileOutput("avatar.png", Context.MODE_PRIVATE);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    ((BitmapDrawable) imgPhoto.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    PrefUtils.setBoolean(activity, R.string.settings_profile_avatar_changed_key, true);
                }
                if(from.equals("Main")) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                } else if(from.equals("Splash")) {
                    Intent intent = new Intent(activity, AccountDataActivity.class);
                    intent.putExtra("SourceActivity", from);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });
    }


    /**
     *
     * After a search photo activity or camera take a photo we get the result of the activity as a bitmap and save it in the imgView and
     * in the avatar file.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     *
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_USER_AVATAR) {
                Uri avatarUri = data.getData();
                saveAvatarIcon(avatarUri);
                Bitmap bmAvatar = null;
                try {
                    bmAvatar = MediaStore.Images.Media.getBitmap(this.getContentResolver(), avatarUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (bmAvatar != null) {
                    imgPhoto.setImageBitmap(scaleCenterCrop(bmAvatar, 250, 250));
                }
                isPhotoChanged = true;
            }

            if (requestCode == TAKE_PHOTO_AVATAR) {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                imgPhoto.setImageBitmap(scaleCenterCrop(photo, 250, 250));

                FileOutputStream out = null;
                try {
                    out = openFileOutput("avatar.png", Context.MODE_PRIVATE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                isPhotoChanged = true;
            }
        }
    }


    /**
     *
     * Saves to the App instance of the phone storage (not Phone memory card), a image file called avatar.png which is the user profile
     * avatar image.
     *
     * @param avatarUri Path where the image is located.
     *
     */

    private void saveAvatarIcon(Uri avatarUri) {

        FileOutputStream out = null;
        Bitmap bmAvatar = null;

        try {
            bmAvatar = MediaStore.Images.Media.getBitmap(this.getContentResolver(), avatarUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(bmAvatar == null) {
            Toast.makeText(this, "Set avatar FAILED", Toast.LENGTH_SHORT).show();
        }
        else {
            //Scale image to 250x250
            Bitmap bmAvatarScaled = scaleCenterCrop(bmAvatar, 250, 250);
            try {
                out = openFileOutput("avatar.png", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }

            bmAvatarScaled.compress(Bitmap.CompressFormat.PNG, 100, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     *
     * Scales the image so that it covers the given size and crops it around its center.
     *
     * @param source Initial image to center crop.
     * @param newHeight Image height.
     * @param newWidth Image width.
     *
     * @return The image with newHeight and newWidth dimensions.
     *
     */

    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
        canvas.drawBitmap(source, matrix, null);

        return dest;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }


    /**
     *
     * Restores the original avatar and goes back to the account creation activity.
     *
     * @param item
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        backActivity();

        return true;
    }


    /**
     *
     * Restores the original avatar and goes back to the account creation activity.
     *
     */

    @Override public void onBackPressed(){
        backActivity();
    }


    /**
     *
     * If a temp_avatar copy was made on start, the avatar file is replaced with it. Then the account creation activity is started.
     *
     */

    private void backActivity() {
        File file = getFileStreamPath("temp_avatar.png");
        if(file.exists()) {
            Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            FileOutputStream out = null;
            try {
                out = openFileOutput("avatar.png", Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(activity, AccountCreateActivity.class);
        intent.putExtra("SourceActivity", (from.equals("Splash") || from.equals("SplashBack"))?"SplashBack":from);
        activity.startActivity(intent);
        activity.finish();
    }
}
