package app.core;

import java.util.ArrayList;

/**
 * Campaign summary holder. message and csrf start as empty strings instead of null, and the items
 * list is never reassigned.
 */
public final class CampaignInfo {
   public boolean authorized;
   public boolean success;
   public double advertisingBalance;
   public double mainBalance;
   public double minTopup;
   public String message;
   public String csrf;
   public final ArrayList items;
    
   public CampaignInfo() {
      this.message = "";
      this.csrf = "";
      this.items = new ArrayList<>();
   }

}
