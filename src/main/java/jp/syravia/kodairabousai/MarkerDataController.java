/*
 * Holds the spot list parsed from a JSON array and answers lookups against it: by id, nearest
 * shelter to a position, name and type search, and all spots sorted by distance. loadJson must run
 * first, or every query sees an empty list, and it appends, so a second call adds the spots again.
 * Each row's eighteen flag strings become Booleans through StringToBooleanObject. Coordinate
 * strings are parsed to doubles on every distance query. getAroundSortSpot writes distances into
 * the shared SpotMarker objects, so each call overwrites the previous values.
 */
package jp.syravia.kodairabousai;

import android.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.osmdroid.util.GeoPoint;

/**
 * スポット情報の読み込みと検索を行う
 *
 */

public class MarkerDataController extends Application {

    private ArrayList<SpotMarker> spots = new ArrayList<SpotMarker>();
    /**
     * Search type labels: getSearchSpot indexes this with spot_type and compares the label text to
     * choose which flag to test, so changing a label here stops it matching its flag. Index 0
     * selects every type.
     */
    public String[] items = {"すべて", "広域避難場所", "いっとき避難場所", "避難所", "福祉避難所", "市役所","消防署・出張所", "警察署", "交番・駐在所", "病院"};

    /**
     * Expects a JSON array of rows, each an array of 23 strings: id, name, address, eighteen flags
     * at indices 3 to 20, then longitude at 21 and latitude at 22.
     */
    public void loadJson(InputStream data) {
        // The reader uses the platform default charset, which is UTF-8 on Android.
        BufferedReader in = new BufferedReader(new InputStreamReader(data));
        String line;
        StringBuffer sb = new StringBuffer();

        // Lines are joined without separators, which JSON tolerates because line breaks are only
        // whitespace between tokens; a read error is printed and parsing goes on with the text
        // read so far.
        try{
            while ((line = in.readLine()) != null) sb.append(line);
        }catch(IOException e) {
            e.printStackTrace();
        }

        // Any exception while parsing, casting or converting a row is printed and stops the loop,
        // but rows already added stay in spots; e.g. a bad row 10 leaves rows 0 to 9 loaded.
        try {
            JSONArray jsonArray = (JSONArray)JSONValue.parse(sb.toString());
            for (int i=0; i<jsonArray.size(); i++){
                JSONArray markerArray = (JSONArray)jsonArray.get(i);
                SpotMarker marker = new SpotMarker();
                marker.id = (String)markerArray.get(0);
                marker.name = (String)markerArray.get(1);
                marker.address = (String)markerArray.get(2);
                marker.large_scale_evacuation_area = StringToBooleanObject((String)markerArray.get(3));
                marker.temporary_evacuation_area = StringToBooleanObject((String)markerArray.get(4));
                marker.emergency_refuge_center = StringToBooleanObject((String)markerArray.get(5));
                marker.secondary_refuge_center = StringToBooleanObject((String)markerArray.get(6));
                marker.emergency_public_address_system = StringToBooleanObject((String) markerArray.get(7));
                marker.emergency_pa_relay_station = StringToBooleanObject((String)markerArray.get(8));
                marker.emergency_water_supply = StringToBooleanObject((String)markerArray.get(9));
                marker.drinking_water_tank = StringToBooleanObject((String)markerArray.get(10));
                marker.emergency_well_water = StringToBooleanObject((String)markerArray.get(11));
                marker.emergency_provisions_storage = StringToBooleanObject((String)markerArray.get(12));
                marker.emergency_rescue_equipment_storage = StringToBooleanObject((String)markerArray.get(13));
                marker.city_hall = StringToBooleanObject((String)markerArray.get(14));
                marker.fire_station = StringToBooleanObject((String)markerArray.get(15));
                marker.fire_reserves_center = StringToBooleanObject((String)markerArray.get(16));
                marker.police_station = StringToBooleanObject((String)markerArray.get(17));
                marker.police_box = StringToBooleanObject((String)markerArray.get(18));
                marker.hospital = StringToBooleanObject((String)markerArray.get(19));
                marker.helicopter = StringToBooleanObject((String)markerArray.get(20));
                marker.longitude = (String)markerArray.get(21);
                marker.latitude = (String)markerArray.get(22);
                // スポット情報の設定
                spots.add(marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive: "TRUE" or "1" gives true, "false" or "0" gives false; anything else, e.g.
     * "yes", throws IllegalArgumentException, which ends loadJson's loop, and a null value throws
     * at toLowerCase.
     */
    private Boolean StringToBooleanObject(String value) {
        value = value.toLowerCase();
        if ("true".equals(value)||"1".equals(value))
            return Boolean.TRUE;
        else if ("false".equals(value)||"0".equals(value))
            return Boolean.FALSE;
        throw new IllegalArgumentException(value);
    }

    public ArrayList<SpotMarker> getSpot() {
        return spots;
    }

    public int getSpotCount() {
        return spots.size();
    }

    /**
     * Linear scan returning the first spot whose id equals the argument, or null when none
     * matches; a null id throws as soon as there is a spot to compare.
     */
    public SpotMarker getSelectSpot(String id) {
        // 指定されたIDに一致する情報を検索する
        for(int i=0; i<spots.size(); i++){
            SpotMarker spot = spots.get(i);
            if(id.equals(spot.id) == true){
                return spot;
            }
        }
        return null;
    }

    /**
     * Considers only the four shelter types and keeps the smallest distanceTo result, with -1
     * meaning none seen yet. The strict comparison lets the earlier spot win a tie, e.g. shelters
     * at 500, 300 and 300 give the first one at 300. Returns null when no shelter exists.
     */
    public SpotMarker getNearSpot(double latitude, double longitude) {
        SpotMarker nearSpot = null;
        int distance, oldDistance = -1;
        GeoPoint here = new GeoPoint(latitude,  longitude);
        for(int i=0; i<spots.size(); i++){
            GeoPoint spot;
            SpotMarker lspot = spots.get(i);
            // 最寄り避難所検索は広域避難場所、いっとき避難場所、避難所、福祉避難所を対象とする
            if(lspot.large_scale_evacuation_area || lspot.temporary_evacuation_area ||
                    lspot.emergency_refuge_center || lspot.secondary_refuge_center)
            {
                // Coordinates are stored as strings and parsed on every call; a non-numeric value
                // throws NumberFormatException out of this method.
                spot = new GeoPoint(Double.parseDouble(lspot.latitude),  Double.parseDouble(lspot.longitude));
                distance = here.distanceTo(spot);
                if(oldDistance > distance || oldDistance == -1){
                    oldDistance = distance;
                    nearSpot = lspot;
                }
            }
         }
        return nearSpot;
    }

    /**
     * Keeps spots whose name contains text and that have at least one flag matching the chosen
     * type; an empty text matches every name. E.g. spot_type 3 picks "避難所" and keeps only spots
     * with emergency_refuge_center set. spot_type 0 keeps any spot with one of the nine tested
     * flags, so a spot flagged only for water or storage never appears. A spot_type outside 0 to 9
     * throws ArrayIndexOutOfBoundsException.
     */
    public ArrayList<SpotMarker> getSearchSpot(String text, int spot_type) {

        ArrayList<SpotMarker> searchSpot = new ArrayList<SpotMarker>();

        // 名前と種別に一致する情報を検索する
        for(int i=0; i<spots.size(); i++){
            // Several flags can match, but select only records that one did, so each spot is added
            // at most once.
            Boolean select = false;
            SpotMarker spot = spots.get(i);
            if (spot.name.indexOf(text) != -1) {
                if(spot.large_scale_evacuation_area == true && (items[spot_type].equals("すべて") || items[spot_type].equals("広域避難場所"))) select = true;
                if(spot.temporary_evacuation_area  == true && (items[spot_type].equals("すべて") || items[spot_type].equals("いっとき避難場所"))) select = true;
                if(spot.emergency_refuge_center  == true && (items[spot_type].equals("すべて") ||  items[spot_type].equals("避難所"))) select = true;
                if(spot.secondary_refuge_center == true && (items[spot_type].equals("すべて") || items[spot_type].equals("福祉避難所")))  select = true;
                if(spot.city_hall == true && (items[spot_type].equals("すべて") ||  items[spot_type].equals("市役所"))) select = true;
                if(spot.fire_station == true && (items[spot_type].equals("すべて") ||  items[spot_type].equals("消防署・出張所"))) select = true;
                if(spot.police_station == true && (items[spot_type].equals("すべて") || items[spot_type].equals("警察署"))) select = true;
                if(spot.police_box == true && (items[spot_type].equals("すべて") || items[spot_type].equals("交番・駐在所")))  select = true;
                if(spot.hospital ==true &&(items[spot_type].equals("すべて")|| items[spot_type].equals("病院"))) select = true;

                if(select)searchSpot.add(spot);
            }
        }
        return searchSpot;
    }

    /**
     * Unlike getNearSpot, every spot is included, not just shelters. The returned list is new, but
     * its elements are the shared markers, whose distance field is overwritten here.
     * Collections.sort is stable, so spots at equal distance keep their load order.
     */
    public ArrayList<SpotMarker> getAroundSortSpot(double latitude, double longitude) {
        int distance;
        ArrayList<SpotMarker> spot = new ArrayList<SpotMarker>();
        GeoPoint here = new GeoPoint(latitude,  longitude);
        for(int i=0; i<spots.size(); i++){
            GeoPoint to_spot;
            SpotMarker lspot = spots.get(i);
            to_spot = new GeoPoint(Double.parseDouble(lspot.latitude),  Double.parseDouble(lspot.longitude));
            distance = here.distanceTo(to_spot);
            lspot.distance = distance;
            spot.add(lspot);
        }
        /* 距離で並び替えを行う */
        Collections.sort(spot, new SpotComparator());
        return spot;
    }
    /** 距離で並び替えを行う */
    private class SpotComparator implements Comparator<SpotMarker> {
        @Override
        public int compare(SpotMarker a, SpotMarker b) {
            // Orders by distance ascending, e.g. 120 before 450; equal distances compare as 0.
            int d0, d1;
            d0 = a.distance;
            d1 = b.distance;
            if(d0 > d1){
                return 1;
            } else if(d0 == d1){
                return 0;
            } else {
                return -1;
            }
        }
    }
}
