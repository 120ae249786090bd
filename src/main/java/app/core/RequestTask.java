/*
 * Sends one campaign operation to the server with the activity's token, the campaign's type and
 * id, the amount and the source. It reports back on the UI thread through ActionRunnable: code 2
 * carries the server response and code 3 the exception. Any Exception is caught, so a failed
 * request is reported instead of propagating out of run.
 */
package app.core;

import android.view.View;

import com.dalvefen.mobile.NativeAdvertiserListActivity;

public final class RequestTask implements Runnable {
   public final NativeAdvertiserListActivity activity;
   public final CampaignItem campaign;
   public final String operation;
   public final double amount;
   public final String source;
   public final View anchor;

   public RequestTask(NativeAdvertiserListActivity activity, CampaignItem campaign, String operation, double amount, String source, View anchor) {
      this.activity = activity; this.campaign = campaign; this.operation = operation; this.amount = amount;
      this.source = source; this.anchor = anchor;
   }

   @Override
   public final void run() {
      try {
         ProfileFlags response = ServerApi.sendCampaignAction(activity.token, campaign.type, campaign.id, operation, amount, source);
         activity.runOnUiThread(new ActionRunnable(activity, response, anchor, 2));
      } catch(Exception ex) {
         activity.runOnUiThread(new ActionRunnable(activity, anchor, ex, 3));
      }

   }
}
