/*
 * Gathers device information from ten configuration providers into one static map, keyed by
 * provider name, with each value stored as a JSON string; it also builds a device identifier.
 * UpdateDeviceConfigs replaces the whole map and then fills it. Each provider runs in its own try
 * block, so a failure is printed and recorded as an exception trace while the remaining providers
 * still run. Readers use the public static DeviceConfigs field, so a provider that failed simply
 * has no key in it for that update.
 */
package com.zennera.skyAnalytics.skyID.skyEye;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.zennera.skyAnalytics.skyID.skyEye.configs.CPUConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.CameraConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.GoogleVisionConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.MemoryConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.NFCConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.NetworkConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.SIMConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.ScreenConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.SystemConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.configs.UserConfigs;
import com.zennera.skyAnalytics.skyID.skyEye.traces.Trace;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class DeviceConfigs {

    /**
     * Joins the secure ANDROID_ID with "__" and a fresh random UUID, so two calls on the same
     * device return different strings; only the part before "__" comes from the device setting.
     */
    public static String GetDeviceID(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "__" + UUID.randomUUID().toString();
    }

    /**
     * Replaced by a new map on each update rather than cleared, so a reference taken earlier keeps
     * the old snapshot.
     */
    public static Map<String,String> DeviceConfigs = new HashMap<String,String>();
    public static void UpdateDeviceConfigs(Activity mother)
    {

        DeviceConfigs = new HashMap<>();
       // Each provider's result is wrapped in a JSONObject and stored in its string form; the
       // trace label names the provider that failed, and that provider's key is then absent until
       // the next successful update.
       try { DeviceConfigs.put("GoogleVisionConfigs", new JSONObject(GoogleVisionConfigs.Configs(mother)).toString());} catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-GVConfigs", e);}
       try { DeviceConfigs.put("CameraConfigs", new JSONObject(CameraConfigs.CAMERAConfigs()).toString()); } catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-CameraConfigs",e);}
       try { DeviceConfigs.put("CPUConfigs", new JSONObject(CPUConfigs.CPUConfigs(mother)).toString()); } catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-CPUConfigs",e);}
       try { DeviceConfigs.put("MemoryConfigs", new JSONObject(MemoryConfigs.MemoryConfigs(mother)).toString()); } catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-MemoryConfigs",e);}
       try { DeviceConfigs.put("NetworkConfigs", new JSONObject(NetworkConfigs.NetworkConfigs(mother)).toString()); } catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-NetworkConfigs",e);}
       try { DeviceConfigs.put("NFCConfigs", new JSONObject(NFCConfigs.NFCConfigs(mother)).toString());} catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-NFCConfigs",e);}
       try { DeviceConfigs.put("ScreenConfigs", new JSONObject(ScreenConfigs.ScreenConfigs(mother)).toString());} catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-ScreenConfigs",e);}
       try { DeviceConfigs.put("SIMConfigs", new JSONObject(SIMConfigs.SIMConfigs()).toString());} catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-SIMConfigs",e);}
       try { DeviceConfigs.put("SystemConfigs", new JSONObject(SystemConfigs.SystemConfigs(mother)).toString());} catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-SystemConfigs",e);}
       try { DeviceConfigs.put("UserConfigs", new JSONObject(UserConfigs.UserConfigs()).toString());} catch (Exception e) { e.printStackTrace(); Trace.addExceptionTrace("Exception", "eye-UpdateDeviceConfigs-UserConfigs",e);}
       // Debug marker logged once every provider has been tried, whether or not any failed.
       Log.d("END", "END");
    }

}
