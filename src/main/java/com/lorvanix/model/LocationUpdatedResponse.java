/*
 * Gson target for the reply to a location update, with plain getters and setters over five fields
 * matched to JSON keys.
 */
package com.lorvanix.model;

import com.google.gson.annotations.SerializedName;

public class LocationUpdatedResponse
{
    private String success;
    private boolean data;
    /**
     * The server's current_time key is mapped to a long; success stays a String while data is a
     * boolean.
     */
    @SerializedName("current_time")
    private long currentTimeLong;
    /**
     * No annotation, so Gson expects the keys "usedAPI" and "address" exactly as spelled.
     */
    private boolean usedAPI;
    private String address;

    public String getSuccess()
    {
        return success;
    }

    public void setSuccess(String success)
    {
        this.success = success;
    }

    public boolean isData()
    {
        return data;
    }

    public void setData(boolean data)
    {
        this.data = data;
    }

    public long getCurrentTimeLong()
    {
        return currentTimeLong;
    }

    public void setCurrentTimeLong(long currentTimeLong)
    {
        this.currentTimeLong = currentTimeLong;
    }

    public boolean isUsedAPI()
    {
        return usedAPI;
    }

    public void setUsedAPI(boolean usedAPI)
    {
        this.usedAPI = usedAPI;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
