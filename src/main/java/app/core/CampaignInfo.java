package app.core;

import java.util.ArrayList;

/**
 * Campaign summary holder. Name and status start as empty strings instead of null, and the history
 * list is never reassigned.
 */
public final class CampaignInfo {
   public boolean moderated;
   public boolean active;
   public double advertisingBalance;
   public double mainBalance;
   public double minTopup;
   public String name;
   public String status;
   public final ArrayList history;
    
   public CampaignInfo() {
      this.name = "";
      this.status = "";
      this.history = new ArrayList<>();
   }

}
