package app.free.download.game.balance.ball.zombie.crash;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.synelix.commonlib.CommonLib;

public class InitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        CommonLib.init(this, true, true, null);
        Log.d("CommonLib", "init");
        // This activity is not finished after starting the player activity, so it stays on the
        // back stack beneath it.
        Intent i = new Intent(InitActivity.this, MessagingUnityPlayerActivity.class);
        startActivity(i);
    }
}
