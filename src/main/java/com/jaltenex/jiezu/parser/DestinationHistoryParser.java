/*
 * Converts a list of destination history entries to and from a bare JSON array, outside the
 * BaseParser envelope. parser reads text in the shape that toJSONArray produces, with the same
 * keys count, destination, lat and lng, so the two methods must change together.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.DestinationHistoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationHistoryParser
{
    /**
     * Never returns null. Null or empty text, or text that is not a JSON array, gives an empty
     * list, and a broken element ends the loop with the earlier entries kept: three elements whose
     * second lacks count give one model.
     */
    public List<DestinationHistoryModel> parser(String result)
    {
        List<DestinationHistoryModel> historyModels = new ArrayList<DestinationHistoryModel>();
        if(result == null || "".equals(result)){
            return historyModels;
        }
        try
        {
            JSONArray jsonArray = new JSONArray(result);
            for(int i=0;i<jsonArray.length();i++){
                DestinationHistoryModel model = new DestinationHistoryModel();
                JSONObject temp = jsonArray.getJSONObject(i);
                model.count = temp.getInt("count");
                model.destination = temp.getString("destination");
                model.lat = temp.getString("lat");
                model.lng = temp.getString("lng");
                historyModels.add(model);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return historyModels;
    }

    /**
     * Each model becomes one object, in list order. The try sits inside the loop, so a
     * JSONException skips only that model; models must not be null.
     */
    public JSONArray toJSONArray(List<DestinationHistoryModel> models){
        JSONArray jsonArray = new JSONArray();
        for(int i=0;i<models.size();i++){
            DestinationHistoryModel model = models.get(i);
            JSONObject json = new JSONObject();
            try
            {
                json.put("count", model.count);
                json.put("destination", model.destination);
                json.put("lat", model.lat);
                json.put("lng", model.lng);
                jsonArray.put(json);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
}
