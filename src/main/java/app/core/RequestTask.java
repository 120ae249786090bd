package app.core;

import android.view.View;

import com.dalvefen.mobile.NativeAdvertiserListActivity;

/**
 * Background job that sends one campaign action and passes the outcome back to the UI thread.
 */
public final class RequestTask implements Runnable {
   public final NativeAdvertiserListActivity activity;
   public final CampaignItem campaign;
   public final String source;
   public final double amount;
   public final String note;
   public final View anchor;

   public RequestTask(NativeAdvertiserListActivity a, CampaignItem c, String s, double amt, String n, View v) {
      this.activity = a; this.campaign = c; this.source = s; this.amount = amt;
      this.note = n; this.anchor = v;
   }

   @Override
   public final void run() {
      NativeAdvertiserListActivity AdvertiserListing = this.activity;
      CampaignItem campaign = this.campaign;
      String campaignSource = this.source;
      double amount = this.amount;
      String note = this.note;
      View anchor = this.anchor;
      int defaultValue = NativeAdvertiserListActivity.DEFAULT_VALUE;

      // Any exception, network or parsing, becomes a type-3 UI update, so run() never throws on
      // the executor thread.
      try {
         ProfileFlags response = ServerApi.sendCampaignAction(AdvertiserListing.token, campaign.type, campaign.id, campaignSource, amount, note);
         // Type 2 carries a normal response; the anchor view travels along for the UI update.
         ActionRunnable task = new ActionRunnable(AdvertiserListing, response, anchor, 2);
         AdvertiserListing.runOnUiThread(task);
      } catch(Exception ex) {
         AdvertiserListing.runOnUiThread(new ActionRunnable(AdvertiserListing, anchor, ex, 3));
      }

   }
}
