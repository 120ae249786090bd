/*
 * Feeds the language picker list with one row per language code in the given array. Each row shows
 * a flag, the language name, an optional native-name subtitle, and a check mark on the language
 * currently saved in preferences. Rows come from item_language_option, are recycled, and have
 * every view reset on each bind.
 */
package app.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.mobile.R;

public final class LanguageAdapter extends BaseAdapter {
    public final Activity activity;
    public final String[] languages;
    public final LayoutInflater inflater;

    public LanguageAdapter(String[] languages, LayoutInflater inflater, Activity activity) {
        this.languages = languages;
        this.inflater = inflater;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // One row per array entry; an empty array gives an empty list.
        return languages.length;
    }

    @Override
    public Object getItem(int position) {
        return languages[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since language codes have no numeric id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when there is no row to recycle; attachToRoot is false because the list
        // adds the row itself.
        if (view == null) {
            view =
                    inflater.inflate(
                            R.layout.item_language_option,
                            parent,
                            false);
        }
        String language = languages[position];
        // The saved language is read on every bind, so a redraw after a change moves the mark; the
        // match is exact, e.g. "system" only matches a saved "system".
        boolean selected = language.equals(Localizer.getSavedLanguage(activity));
        View root = view.findViewById(R.id.root);
        ImageView icon = view.findViewById(R.id.icon);
        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);
        ImageView check = view.findViewById(R.id.check);
        // Background and check mark are set in both states because a recycled row still carries
        // the look of the language it showed before.
        root.setBackgroundResource(
                selected
                        ? R.drawable.settings_row_selected_bg
                        : R.drawable.settings_row_bg);
        icon.setImageResource(Localizer.getFlagResource(language));
        title.setText(Localizer.getLanguageName(activity, language));
        // Fixed native labels per code; only "system" and "ru" go through translation, and any
        // other code gets an empty subtitle, e.g. "it" yields "" and the next line hides it.
        subtitle.setText(
                "system".equals(language)
                        ? Localizer.translate(
                                activity,
                                "Автоматически по языку телефона")
                        : "ru".equals(language)
                                ? Localizer.translate(activity, "Русский")
                                        + " · RU"
                                : "en".equals(language)
                                        ? "English · EN"
                                        : "uk".equals(language)
                                                ? "Українська · UK"
                                                : "pl".equals(language)
                                                        ? "Polski · PL"
                                                        : "es".equals(language)
                                                                ? "Español · ES"
                                                                : "de".equals(language)
                                                                        ? "Deutsch · DE"
                                                                        : "fr".equals(language)
                                                                                ? "Français · FR"
                                                                                : "");
        // Hiding an empty subtitle leaves the title alone in the row instead of a blank second
        // line.
        subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.GONE : View.VISIBLE);
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
        return view;
    }
}
