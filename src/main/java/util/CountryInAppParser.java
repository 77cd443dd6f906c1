package util;

import android.content.Context;

import com.tormevel.telling.time.interactive.clock.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

// The countries where the in-app item is sold: res/raw/inapp_countries, one ISO 3166 country code a line.
public class CountryInAppParser {

    private final Context context;
    private final Set<String> countries = new HashSet<String>();

    public CountryInAppParser(Context context)
    {
        this.context = context;
    }

    public void loadInAppCountries()
    {
        Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.inapp_countries), "UTF-8");
        while (scanner.hasNext())
            countries.add(scanner.next().toUpperCase(Locale.US));
        scanner.close();
    }

    // Whether the country of the device's locale is in the list.
    public boolean checkInAppCountry()
    {
        return countries.contains(context.getResources().getConfiguration().locale.getCountry());
    }
}
