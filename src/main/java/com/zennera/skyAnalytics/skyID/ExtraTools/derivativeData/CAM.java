/*
 * Loads city code and label pairs from a CSV asset into a list when the object is constructed,
 * then uses that list to enrich JSON documents. addCityCode compares the document's "birth_city"
 * with every label using a normalized Levenshtein similarity, and writes the best match's code as
 * "birth_city_code". It reads the list and the similarity object that the constructor sets up, so
 * it relies on construction having completed.
 */
package com.zennera.skyAnalytics.skyID.ExtraTools.derivativeData;

import android.content.Context;

import com.zennera.skyAnalytics.skyID.utils.stringsimilarity.NormalizedLevenshtein;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CAM {
    public class City
    {
        public String code;
        public  String label;

        public void setCode(String city_code)
        {
            code = city_code;
        }

        public void setLabel(String city)
        {
            label = city;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * The asset's first line is read and discarded as a header; setting this to false would turn
     * that line into a City.
     */
    boolean skipFirstLine = true;
    public List<City> cities = null;
    String fileName = "files/codes_villes.csv";

    NormalizedLevenshtein normalizedLevenshtein ;
    public CAM (Context context)
    {
        feedFromFile(context);
        normalizedLevenshtein = new NormalizedLevenshtein();
    }

    public void  feedFromFile(Context context)
    {
        try
        {
            // The list is created before the file is opened, so a failure in opening or parsing
            // leaves an empty or partly filled list rather than null.
            cities = new ArrayList<City>();
            BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.ISO_8859_1));
            String line;
            if(skipFirstLine){ br.readLine();}
            while ((line = br.readLine()) != null) {
                City city = new City();
                // Column 0 is the code and column 1 the label, and any further columns are
                // ignored; a line with no comma throws, which ends loading with the rows already
                // added.
                String[] RowData = line.split(",");
                 city.setCode(RowData[0]);
                 city.setLabel(RowData[1]);
                 cities.add(city);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Adds the code of the city whose label is closest to "birth_city"
    public String addCityCode(String jsonDoc)
    {
        try {
            JSONObject doc = new JSONObject(jsonDoc);

            if (doc.has("birth_city"))
            {
                String city = doc.getString("birth_city");

                if (!city.isEmpty())
                {
                    // Starting below any possible similarity lets the first city win even at 0, so
                    // a non-empty list always yields a code; with an empty list the code written
                    // is empty.
                    double max = -1;
                    String max_code = "";
                    for (CAM.City c : cities) {
                        double similarity = normalizedLevenshtein.similarity(c.label, city);
                        // The strict comparison keeps the earlier city on ties: scores 0.4, 0.9
                        // and 0.9 give the second city's code.
                        if (max < similarity) {
                            max = similarity;
                            max_code = c.code;
                        }
                    }
                    doc.put("birth_city_code", max_code);
                    jsonDoc = doc.toString();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Input that is not valid JSON, lacks birth_city or has it empty is returned unchanged.
        return jsonDoc;

    }




}
