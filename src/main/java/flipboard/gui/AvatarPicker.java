package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageManager;

import kotlin.jvm.functions.Function0;

/**
 * The profile picture on the edit-profile screen: it shows the account's picture, and a tap on it
 * lets the user pick another image; imageUrl is the picture to save (the account's until another
 * is picked), and onChanged runs when the user picked one.
 */
public class AvatarPicker {
    static final int REQUEST_PICK_IMAGE = 7301;
    public String imageUrl;
    private final Activity activity;
    private final ImageView imageView;
    private final Function0 onChanged;

    public AvatarPicker(Activity activity, ImageView imageView, Function0 onChanged) {
        this.activity = activity;
        this.imageView = imageView;
        this.onChanged = onChanged;
        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        imageUrl = account != null ? account.getProfileImageUrl() : null;
        if (imageUrl != null) {
            ImageManager.with(activity).load(imageUrl).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        FlipboardActivity.ResultCallback callback = new FlipboardActivity.ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    imageUrl = data.getData().toString();
                    imageView.setImageURI(data.getData());
                    onChanged.invoke();
                }
            }
        };
        if (activity instanceof FlipboardActivity && intent.resolveActivity(activity.getPackageManager()) != null) {
            ((FlipboardActivity) activity).startForResult(intent, REQUEST_PICK_IMAGE, callback);
        }
    }
}
