/*
 * Pairs an int code with a label; toString returns only the label.
 */
package app.core;

public final class Option {
   public int code;
   public String label;

   @Override
   public final String toString() {
      return this.label;
   }

}
