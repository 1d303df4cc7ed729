package com.obveza.excessapp.full_notifications;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.ImageRequest;
import com.obveza.excessapp.R;
import com.obveza.excessapp.common.VolleySingleton;

/**
 * Full-screen screen of a NORMAL notification: the title and body extras that FCMService puts on
 * its intent. The other screens read their own text and image extras.
 */
public class FullNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_notification);

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.body)).setText(getIntent().getStringExtra(bodyExtra()));

        String imageUrl = imageUrlExtra() != null ? getIntent().getStringExtra(imageUrlExtra()) : null;
        if (imageUrl != null) {
            ImageView image = findViewById(R.id.image);
            // Without the image the screen still shows its texts.
            VolleySingleton.getInstance(this).addToRequestQueue(new ImageRequest(imageUrl, image::setImageBitmap,
                    0, 0, ImageView.ScaleType.CENTER, null, error -> { }));
        }
    }

    protected String bodyExtra() {
        return "body";
    }

    protected String imageUrlExtra() {
        return null;
    }
}
