/*
 * Runs as Unity's player activity and offers each activity result to the billing helper before
 * Unity's own handling sees it.
 */
package jp.obririx.kyoshin;

import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.unity3d.player.UnityPlayerActivity;

import jp.obririx.kyoshin.plugin.PurchaseService;

/** Unity のプレイヤー（起動アクティビティ）。課金画面の結果は課金ヘルパーに渡す */
public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper helper = PurchaseService.getIabHelper();
        // With no helper, or when the helper reports the request as not its own, the result goes
        // to Unity's default handling.
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
