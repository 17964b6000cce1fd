/*
 * Interprets a system-category SMS whose body is a list of fields separated by the section sign,
 * and applies it to the app's default shared preferences. The constructor does all the work. It
 * calls parseSMS, which fills the instance fields for one subcategory (PHO, SAM, SAT, SUB, LOG or
 * CON) and reports whether the message was complete. Only when parsing succeeds does it write the
 * matching preference keys. Depending on the subcategory it may also start the Settings_Manager
 * service, push new flags into LogService, or broadcast a SYSTEM_REQUEST intent.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class System_Message 
{
		/**
		 * Values for the System_Request extra of the SYSTEM_REQUEST broadcast; this class only
		 * ever sends SMS_CON_IP.
		 */
		public enum SystemRequest
		{
			SMS_CON_IP,
			SMS_CON_SMS,
			SMS_SAM,
			SMS_SAT,
			SMS_PHO
		}
	
		public static final String SYSTEM_REQUEST_SYSTEM_PHONE = "system_request_system_phone";
		/**
		 * Set to true in the same commit as new setup data, by both the PHO and the CON branch.
		 */
		public static final String SYSTEM_REQUEST = "system_request";
		public static final String SYSTEM_ALARM_SIMPLE_MODE = "system_alarm_simple_mode";
		public static final String SYSTEM_TESTSUBSCRIPTION_MODE = "system_testsubscription_mode";
		public static final String SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT = "system_alarm_simple_mode_timeout";
		
		
		
		private SMS_Message sms_msg;
		private String Subcategory;
		private String SetupPhone;
		private String AlarmMode;
		private String SubscriptionMode;
		private String TimeOut;
		/**
		 * Set from the SAM value; it stays false unless that value is exactly ON.
		 */
		private boolean mode;
		private String unit_phonenumber;
		private String system_ip_addr;
		private String ip_port;
		private String udp_port;
		private String udp_tcp;
		private int ip_port_no;
		private int udp_port_no;
		private String system_phonenumber;
		private String own_ip_addr;
		private String own_ip_mask;
		private String own_default_gateway;
		private String wlan_ssid;
		private boolean use_dhcp;
		private String ip_sms;
		private boolean use_licensing;
		private boolean test_subscription;	
		private String syslog_ip;
		private int syslog_port;
		private boolean log_global_enabled;
		private boolean log_syslog_enabled;
		private boolean log_file_enabled;
		private boolean log_ah_tick_enabled;
		private boolean log_sensor_enabled;
		private boolean log_phone_enabled;
		private boolean log_memory_enabled;
		/**
		 * Filled by a SAT message and kept within 15..1200 by parseSMS; it keeps its initial 0
		 * when the value is not a number.
		 */
		private int sam_timeout;

		/**
		 * Reused by every branch; each branch fetches the default preferences again before
		 * editing.
		 */
		private SharedPreferences prefs;
	    private SharedPreferences.Editor editor;
		private Intent sms_intent;
		
		/**
		 * Messages of any other category, and ones parseSMS rejects, are ignored and nothing is
		 * written. The subcategory tests are separate ifs, but Subcategory holds a single value,
		 * so at most one branch runs.
		 */
		public System_Message(SMS_Message apSMS_Msg, Context apContext)
		{
			if(apSMS_Msg.Category == SMS_Message.SMSCategory.SYS)
			{
				if(parseSMS(apSMS_Msg))
				{
					// Update preferenes o Server Phone Number then launch Settings_Manager
					if(Subcategory.equals("PHO"))
					{
				
						prefs = PreferenceManager.getDefaultSharedPreferences(apContext);
		                editor = prefs.edit();
		                // PHO stores only the setup phone, under the same key that CON uses for
		                // the system phone.
		                editor.putString(SYSTEM_REQUEST_SYSTEM_PHONE, SetupPhone);
		                editor.putBoolean(SYSTEM_REQUEST, true);
		                editor.commit();
		                
		                Intent intent = new Intent(apContext, Settings_Manager.class);
		                // Started with no extras, unlike the CON branch for SMS without licensing.
		                apContext.startService(intent);
		                
		          	     if(LogService.LOG_DEBUG)
				         {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New License/Setup request received");
				         }
					}
					// Update SimpleAlarmMode preference
					if(Subcategory.equals("SAM"))
					{
				
						prefs = PreferenceManager.getDefaultSharedPreferences(apContext);
		                editor = prefs.edit();
		                // Any SAM value other than ON or OFF leaves mode at false, so false is
		                // what gets stored.
		                editor.putBoolean(SYSTEM_ALARM_SIMPLE_MODE, mode);
		                editor.commit();
		              	     
		          	     if(LogService.LOG_DEBUG)
				         {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Simple Alarm Mode state updated");
				         }
					}
					
					// Update Simple Alarm Mode timeout
					if(Subcategory.equals("SAT"))
					{
				
						prefs = PreferenceManager.getDefaultSharedPreferences(apContext);
		                editor = prefs.edit();
		                // parseSMS has already replaced out-of-range values with 600, so anything
		                // stored here is between 15 and 1200, or 0 after a parse failure.
		                editor.putInt(SYSTEM_ALARM_SIMPLE_MODE_TIMEOUT, sam_timeout);
		                editor.commit();
		      	  	     
		          	     if(LogService.LOG_DEBUG)
				         {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Simple Alarm Mode Timeout updated");
				         }
					}

				
					// Update Subscription mode
					if(Subcategory.equals("SUB"))
					{
						prefs = PreferenceManager.getDefaultSharedPreferences(apContext);
		                editor = prefs.edit();
		                // Only ON stores true; OFF or any other value stores false.
		                editor.putBoolean(SYSTEM_TESTSUBSCRIPTION_MODE, test_subscription);
		                editor.commit();
		                
		                if(test_subscription == true)
		                {
		                	 if(LogService.LOG_DEBUG){
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Test subscription enabled");
		                	 }
		                }
		                else
		                {
		            	     if(LogService.LOG_DEBUG){
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Test subscription disabled");
							 }
		                }

					}
					
					if(Subcategory.equals("LOG"))
					{
						prefs = PreferenceManager.getDefaultSharedPreferences(apContext);
		                editor = prefs.edit();
		                // All nine log settings are written in one commit, so a rejected LOG
		                // message never leaves them half-updated.
		                editor.putString("settings_syslog_ipadress", syslog_ip);
		                editor.putInt("settings_syslog_port", syslog_port);
		                editor.putBoolean("settings_log_global_enabled", log_global_enabled);
		                editor.putBoolean("settings_syslog_enabled", log_syslog_enabled);
		                editor.putBoolean("settings_filelog_enabled", log_file_enabled);
		                editor.putBoolean("settings_ahlog_enabled", log_ah_tick_enabled);
		                editor.putBoolean("settings_sensorlog_enabled", log_sensor_enabled);
		                editor.putBoolean("settings_phonelog_enabled", log_phone_enabled);
		                editor.putBoolean("settings_memorylog_enabled", log_memory_enabled);
		                editor.commit();

		            	// update connection with the new log service preferences
		    			boolean vbSettings[] = new boolean[7];
		    			// The flags go into the array in the same order they were parsed and
		    			// stored: global, syslog, file, AH tick, sensor, phone, memory.
		    			vbSettings[0] = log_global_enabled;
		    			vbSettings[1] = log_syslog_enabled;
		    			vbSettings[2] = log_file_enabled;
		    			vbSettings[3] = log_ah_tick_enabled;
		    			vbSettings[4] = log_sensor_enabled;
		    			vbSettings[5] = log_phone_enabled;
		    			vbSettings[6] = log_memory_enabled;
		    			
						// Besides persisting them, the new flags are handed straight to the
						// LogService instance.
						LogService.getInstance().updateSettings(vbSettings);
		                
		          	     if(LogService.LOG_DEBUG)
				         {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "LOG settings updated");
				         }
					}
					
					if(Subcategory.equals("CON"))
					{
				
						prefs = PreferenceManager.getDefaultSharedPreferences(apContext);
		                editor = prefs.edit();
		                editor.putString("settings_unit_phone", unit_phonenumber);
		                editor.putString("settings_system_ip", system_ip_addr);
		                editor.putString("settings_udp_tcp", udp_tcp);
		                // Port numbers are stored as ints; they fell back to 8888 and 7777 in
		                // parseSMS when the text did not parse.
		                editor.putInt("settings_system_ip_port", ip_port_no);
		                editor.putInt("settings_system_udp_port", udp_port_no);
		                editor.putString(SYSTEM_REQUEST_SYSTEM_PHONE, system_phonenumber);
		                editor.putString("settings_own_ip", own_ip_addr);
		                editor.putString("settings_own_mask", own_ip_mask);
		                editor.putString("settings_own_default_gateway", own_default_gateway);
		                editor.putString("settings_wlan_ssid", wlan_ssid);
		                editor.putBoolean("settings_use_dhcp", use_dhcp);
		                editor.putString("settings_use_ip_sms", ip_sms);
		                editor.putBoolean("settings_use_licensing", use_licensing);
		                // SYSTEM_REQUEST is written together with all the connection values in one
		                // commit.
		                editor.putBoolean(SYSTEM_REQUEST, true);
		                editor.commit();
		                
		          	     // parseSMS accepts a CON message only if ip_sms is exactly SMS or IP, so
		          	     // exactly one of the two following branches runs.
		          	     if(ip_sms.equals("SMS"))
		          	     {
		          	    	 if(use_licensing == true)
		          	    	 {
		          	    		Intent intent = new Intent(apContext, Settings_Manager.class);
		        	    		apContext.startService(intent);
		          	    	 }
		          	    	 else
		          	    	 {
		 		                // Without licensing, the licence is marked valid and not pending
		 		                // in a second edit. This happens before the service is started
		 		                // with the getSettings extra carrying the system phone.
		 		                editor = prefs.edit();
		 		                editor.putBoolean("settings_license_valid", true);
		 		                editor.putBoolean("settings_license_pending", false);
		 		                editor.commit();
		 		                
		          	    		Intent intent = new Intent(apContext, Settings_Manager.class);
		          	    		intent.putExtra("getSettings", system_phonenumber);
			             		apContext.startService(intent);
		          	    	 }
		          			
				        	 if(LogService.LOG_DEBUG)
				        	 {
			        			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SMS mode configured and started");
				        	 }
		          	     }
		          	     if(ip_sms.equals("IP"))
		          	     {
		 		                // IP mode always marks the licence valid and not pending, whatever
		 		                // use_licensing says, then broadcasts instead of starting
		 		                // Settings_Manager.
		 		                editor = prefs.edit();
		 		                editor.putBoolean("settings_license_valid", true);
		 		                editor.putBoolean("settings_license_pending", false);
		 		                editor.commit();
		          			Intent intent = new Intent();
		  		        	intent.setAction("com.renraro.swanmobile.SYSTEM_REQUEST");
		  	         		intent.putExtra("System_Request", SystemRequest.SMS_CON_IP);
		  	         		apContext.sendBroadcast(intent);
		          			
		          			if(LogService.LOG_DEBUG)
		        	     	{
		        	     		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "IP mode configured and started");
		        	     	}
		          	     }
		          	     
		          	     if(LogService.LOG_DEBUG){
		      	    		LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Configuration SMS received and handled");
	      	    		 }
					}

				}
			}
		}


		/**
		 * Walks the body once, character by character, treating each section sign as the end of a
		 * field. vIndex counts the separators seen so far, and iIndex holds the position of the
		 * previous one, so each field is substring(iIndex+1, vI). PHO, SAM, SAT and SUB succeed
		 * once their value field exists. LOG needs all seven flags to be ON or OFF. CON needs all
		 * fifteen fields and six validity checks.
		 */
		private boolean parseSMS(SMS_Message apSMS_Msg)
		{
			boolean vbRet = false;
			// The appended separator closes the last field like the others; a body of §A§SAM§ON
			// becomes §A§SAM§ON§.
			String vcBackup = apSMS_Msg.Messagebody + "\u00a7";

			try
			{
				// Message has to start with a "§"
				if(!vcBackup.substring(0, 1).equals("\u00a7"))
				{
					return vbRet;
				}
				// Scanning starts at 1 because index 0 is known to be the separator; k records
				// whether the DHCP field held a recognised value.
				int vI = 1;
				int vIndex = 0;
				int iIndex = 0;
				int k =0;
				while(vI < vcBackup.length())
				{
					if(vcBackup.substring(vI, vI+1).equals("\u00a7"))
					{
						// The first field is never stored; the category was already checked
						// through apSMS_Msg.Category.
						if(vIndex==0)
						{
							iIndex = vI;
						}
						// Tracing §A§SAM§ON§: the separators are at 2, 6 and 9. At 2, iIndex
						// becomes 2. At 6, Subcategory = substring(3,6) = SAM. At 9, the value is
						// substring(7,9) = ON.
						if(vIndex==1)
						{
							iIndex++;
							Subcategory = vcBackup.substring(iIndex, vI);
							iIndex = vI;
						}
						// The third field is the value for every subcategory, and the first of
						// many for CON.
						if(vIndex==2)
						{
							if(Subcategory.equals("PHO"))
							{
								iIndex++;
								SetupPhone = vcBackup.substring(iIndex, vI);
								iIndex = vI;
								vbRet = true;
							}
							
							if(Subcategory.equals("SAM"))
							{
								iIndex++;
								AlarmMode = vcBackup.substring(iIndex, vI);
								
								if(AlarmMode.equals("ON")) mode=true;
								if(AlarmMode.equals("OFF"))mode=false;
								iIndex = vI;
								vbRet = true;
							}
							
				  			if(Subcategory.equals("SAT"))
				  			{
				  				iIndex++;
				  				TimeOut=vcBackup.substring(iIndex, vI);
				  				try
				  				 {
				  					sam_timeout = Integer.parseInt(TimeOut,10);
				  					// Accepts 15 to 1200 inclusive: 300 stays 300, while 10 or
				  					// 1500 become 600.
				  					if((sam_timeout<15)||(sam_timeout>20*60))
				  					{
				  						sam_timeout=600;
				  					}
				  				 }
				  				 catch(Exception err)
				  				 {
					        			// On a parse failure the error is only logged; vbRet below
					        			// is still set, so the constructor stores sam_timeout as
					        			// it stands.
					        			LogService.getInstance().writeToLog("ERROR", "SwanMobile", err.getMessage());
				  				 }
				  				iIndex = vI;
			  					vbRet = true;
				  			}
							
							if(Subcategory.equals("SUB"))
							{
								iIndex++;
								SubscriptionMode = vcBackup.substring(iIndex, vI);
								
								if(SubscriptionMode.equals("ON")) test_subscription=true;
								if(SubscriptionMode.equals("OFF"))test_subscription=false;
								iIndex = vI;
								vbRet = true;
							}
							// The log settings span several fields, so they are split here with
							// indexOf rather than by the outer loop.
							if(Subcategory.equals("LOG"))
							{
								iIndex++;
								
								// Takes everything after the subcategory up to, but not including,
								// the appended separator. For §A§LOG§h§514§ON§ON§OFF§OFF§ON§ON§OFF
								// this gives h§514§ON§ON§OFF§OFF§ON§ON§OFF.
								String temp1 = vcBackup.substring(iIndex, vcBackup.length()-1);
								
								int vJ = 0;
								int vK = 0;
								boolean b_ok = false;
								try
								{
									// Each step searches from the end of the previous field. A
									// missing separator gives -1 and substring throws; a
									// non-numeric port makes parseInt throw. The catch turns
									// either into a rejected message.
									vJ = temp1.indexOf("\u00a7", vK);
									syslog_ip = temp1.substring(0, vJ);
									vJ++;
									vK = temp1.indexOf("\u00a7", vJ);
									syslog_port = Integer.parseInt(temp1.substring(vJ,vK));
									vJ = vK + 1;
									vK = temp1.indexOf("\u00a7", vJ); 
									String value = temp1.substring(vJ, vK);

									// nb counts flags spelled exactly ON or OFF. Any other
									// spelling leaves that field unchanged and keeps nb below 7.
									int nb = 0;
									
									if(value.equals("ON")){
										log_global_enabled=true;
										nb = nb +1;
									}
									if(value.equals("OFF")){
										log_global_enabled=false;
										nb = nb +1;
									}
									
									vJ = vK + 1;
									vK = temp1.indexOf("\u00a7", vJ); 
									value = temp1.substring(vJ, vK);
									if(value.equals("ON")){
											log_syslog_enabled=true;
											nb = nb +1;
									}
									if(value.equals("OFF")){
											log_syslog_enabled=false;
											nb = nb +1;
									}
									
									vJ = vK + 1;
									vK = temp1.indexOf("\u00a7", vJ); 
									value = temp1.substring(vJ, vK);
									if(value.equals("ON")){
											log_file_enabled=true;
											nb = nb +1;
									}
									if(value.equals("OFF")){
											log_file_enabled=false;
											nb = nb +1;
									}
									
									vJ = vK + 1;
									vK = temp1.indexOf("\u00a7", vJ); 
									
									value = temp1.substring(vJ, vK);
									if(value.equals("ON")){
										log_ah_tick_enabled=true;
										nb = nb +1;
									}
									if(value.equals("OFF")){
										log_ah_tick_enabled=false;
										nb = nb +1;
									}
									
									vJ = vK + 1;
									vK = temp1.indexOf("\u00a7", vJ); 
									value = temp1.substring(vJ, vK);
									if(value.equals("ON")){
										log_sensor_enabled=true;
										nb = nb +1;
										}
									if(value.equals("OFF")){
										log_sensor_enabled=false;
										nb = nb +1;
									}
									
									vJ = vK + 1;
									vK = temp1.indexOf("\u00a7", vJ); 
									value = temp1.substring(vJ, vK);
									if(value.equals("ON")){
										log_phone_enabled=true;
										nb = nb +1;
									}
									if(value.equals("OFF")){
										log_phone_enabled=false;
										nb = nb +1;
									}
									
									vJ = vK + 1;
									// The last flag has no separator after it inside temp1, so it
									// runs to the end of the string.
									value = temp1.substring(vJ, temp1.length());
									if(value.equals("ON")){
										log_memory_enabled=true;
										nb = nb +1;
									}
									if(value.equals("OFF")){
										log_memory_enabled=false;
										nb = nb +1;
									}
									

									if(nb==7)
									{
										b_ok = true;
									}
									else
									{
										b_ok = false;
									}
								}
								catch(Exception e)
								{
									b_ok= false;
										LogService.getInstance().writeToLog("ERROR", "SwanMobile", e.getMessage());

								}
				  				// The outer loop keeps visiting the remaining separators, but for
				  				// LOG nothing after vIndex 2 is read, so b_ok alone decides the
				  				// result.
				  				iIndex = vI;
				  				vbRet = b_ok;	
									
							}
							// The first CON field is the unit phone; vbRet is not set here but
							// only after field 14 is checked.
							if(Subcategory.equals("CON"))
							{
								iIndex++;
								unit_phonenumber = vcBackup.substring(iIndex, vI);
								iIndex = vI;	
							}
						}
						// CON fields follow by position: 3 system IP, 4 IP port, 5 UDP or TCP, 6
						// UDP port, 7 system phone, 8 own IP, 9 mask, 10 gateway, 11 SSID, 12
						// DHCP, 13 IP or SMS, 14 licensing.
						if((vIndex>2)&&(Subcategory.equals("CON")))
						{
							if(vIndex == 3)
							{
								iIndex++;
								system_ip_addr = vcBackup.substring(iIndex, vI);
								if(system_ip_addr.equals(""))
								{
									// An empty system IP field is replaced with the loopback
									// address.
									system_ip_addr = "127.0.0.1";
								}
								iIndex = vI;
							}
							if(vIndex == 4)
							{
								iIndex++;
								ip_port = vcBackup.substring(iIndex, vI);
								
								 // The default is assigned before parsing, so it survives a bad or
								 // empty port field.
								 ip_port_no = 8888;
								 try
								 {
									ip_port_no = Integer.parseInt(ip_port,10);
								 }
								 catch(Exception err)
								 {
				        			LogService.getInstance().writeToLog("ERROR", "SwanMobile", err.getMessage());

								 }
								iIndex = vI;
							}
							
							if(vIndex == 5)
							{
								iIndex++;
								udp_tcp = vcBackup.substring(iIndex, vI);
								iIndex = vI;
							}
							
							if(vIndex == 6)
							{
								iIndex++;
								udp_port = vcBackup.substring(iIndex, vI);
								// Same pattern as the IP port, with 7777 as the fallback.
								udp_port_no = 7777;
								
								try
								 {
									udp_port_no = Integer.parseInt(udp_port,10);
								 }
								 catch(Exception err)
								 {
				        			LogService.getInstance().writeToLog("ERROR", "SwanMobile", err.getMessage());

								 }
								
								iIndex = vI;
							}
							if(vIndex == 7)
							{
								iIndex++;
								system_phonenumber = vcBackup.substring(iIndex, vI);
								iIndex = vI;
							}
							if(vIndex == 8)
							{
								iIndex++;
								own_ip_addr = vcBackup.substring(iIndex, vI);
								iIndex = vI;
							}
							if(vIndex == 9)
							{
								iIndex++;
								own_ip_mask = vcBackup.substring(iIndex, vI);
								iIndex = vI;
							}
							if(vIndex == 10)
							{
								iIndex++;
								own_default_gateway = vcBackup.substring(iIndex, vI);
								iIndex = vI;
							}
							if(vIndex == 11)
							{
								iIndex++;
								wlan_ssid = vcBackup.substring(iIndex, vI);
								iIndex = vI;
							}
							if(vIndex == 12)
							{
								iIndex++;
								String value = vcBackup.substring(iIndex, vI);
								// Any value other than DHCP_ON means no DHCP, but only the two
								// exact values set k, which counts toward acceptance.
								use_dhcp = false;
								if(value.equals("DHCP_ON")){
									use_dhcp=true;
									k=1;
								}
								if(value.equals("DHCP_OFF")){
									use_dhcp=false;
									k=1;
								}
								iIndex = vI;
							}
							if(vIndex == 13)
							{
								iIndex++;
								ip_sms = vcBackup.substring(iIndex, vI);
								iIndex = vI;
							}
							
				  			if(vIndex == 14)
				  			{
				  				iIndex++;
								String value = vcBackup.substring(iIndex, vI);
								// Licensing defaults to on, so anything but LIC_OFF leaves it
								// true. Only LIC_ON or LIC_OFF counts toward t, though.
								use_licensing = true;
								
								if(value.equals("LIC_ON")) use_licensing = true;
								if(value.equals("LIC_OFF")) use_licensing = false;
								
								// t adds one point for each of six checks: unit phone, transport,
								// system phone, DHCP, IP or SMS mode, and licence. All six must
								// pass. A message that ends before field 14 never gets here, so
								// vbRet stays false.
								int t=0;

								if(!unit_phonenumber.equals("")) t++;
								if((udp_tcp.equals("TCP"))||(udp_tcp.equals("UDP"))) t++;
								if(!system_phonenumber.equals("")) t++;
								if(k == 1) t++;
								if((ip_sms.equals("IP"))||(ip_sms.equals("SMS"))) t++;
								if((value.equals("LIC_ON"))||(value.equals("LIC_OFF"))) t++;
								
								if(t==6)
								{
									vbRet = true;
								}
								iIndex = vI;
				  			}
						}
						vIndex++;
					}
					vI ++;
				}
				
			} catch (Exception e) {
				// malformed message: keep the result parsed so far
			}
			// false unless a subcategory branch above accepted the message.
			return vbRet;
		}
		
}
