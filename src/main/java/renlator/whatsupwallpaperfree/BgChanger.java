/*
 * Sets a new wallpaper chosen from phrases in the device's SMS messages. onStartCommand stores the
 * "type" extra in m_ReceivedType and runs m_Task on a new thread. The task splits recent message
 * bodies into phrases and picks up to three at random. For each phrase it tries DownloadDAPic,
 * then the phrase's single words, then DownloadGooglePic, until one of them returns a Bitmap. Both
 * download paths collect candidate image URLs from a fetched page and decode one through
 * OpenHttpConnection and DownloadPic. The default SharedPreferences carry state between runs: the
 * comma-separated recentPhrases and lastPic lists, which steer choices away from repeats, and
 * nextChange, the time of the next scheduled change.
 */
package renlator.whatsupwallpaperfree;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BgChanger extends Service {
	
	/**
	 * Gates DebugText; the && false term keeps it false regardless of BuildConfig.DEBUG.
	 */
	private final static boolean 	cfg_debug = BuildConfig.DEBUG && false;
	
	/**
	 * Base of the feed query built by generateDASearchUrl; the encoded phrase and any filters are
	 * appended after it with '+' separators. A system property of the same name replaces it.
	 */
	private static final String  	m_DAURL_base = System.getProperty("m_DAURL_base", "https://backend.deviantart.com/rss.xml?q=boost%3Apopular");
	/**
	 * DownloadGooglePic appends the URL-encoded phrase directly after the trailing q=. A system
	 * property of the same name replaces it.
	 */
	private static final String  	m_GoogleURL_base = System.getProperty("m_GoogleURL_base", "https://www.google.com/search?tbm=isch&hl=en&source=hp&safe=strict&biw=&bih=&btnG=Search+Images&gbv=1&q=");
	/**
	 * Appended by generateDASearchUrl only when alltime is false.
	 */
	private static final String    	m_DAMaxAgeString = "+max_age%3A8h";
	/**
	 * Regular expression matched against the whole text of each media:category element in
	 * findDAImages; a match stops reading that feed item. Alternatives written with ^ match a
	 * category prefix, and those ending in $ match a suffix.
	 */
	private static final String    	m_DABannedSubCategories = ".*political$|.*stencils$|.*digitalart/mixedmed/animals$|.*photography/macro/human$|^literature.*|^journals.*|^cartoons.*|^manga.*|^anthro.*|^film.*|^flash.*|^designs.*|^resources.*|^projects.*|^customization.*|" +
											 			      "^motionbooks.*|^contests.*|^designbattle.*|^darelated.*|^scraps.*|.*photography/people/fetish$|.*photography/people/glamour$|.*commercial.*|.*horror.*|.*photography/journalism/military$|" +
											 			      ".*photography/people/pinup$|.*photography/people/nude$|.*photography/people/children$|.*artisan/costumes/masks$|.*artisan/costumes/props$|^artisan/culinary.*|^artisan/origami.*|" +
											 			      "^artisan/glass.*|^artisan/jewelry/earrings.*|^artisan/miniatures/dollhouse.*|.*digitalart/vector.*|.*digitalart/vexel.*|.*digitalart/paintings/animals.*|.*3d.*|.*animation.*|" +
											 			      ".*pixelart.*|.*text.*|.*bodyart.*|.*technical.*|.*macabre.*|.*abstract.*|.*stereoscopy.*|.*anthro.*|.*fanart.*|.*food.*";
	
	/**
	 * Below this many phrases, older messages keep being read and stored recent phrases are added
	 * back.
	 */
	private static final int 		m_MinPhrases = 20;     //NOTE: This will only be used if there are not enough new SMS
	/**
	 * After this many pieces have matched recentPhrases, later pieces are accepted even if they
	 * are recent.
	 */
	private static final int 		m_MaxRejectedPhrases = 20;
	/**
	 * When the stored list already has this many entries, the oldest is dropped before the new
	 * phrase is appended.
	 */
	private static final int 		m_MaxRecentPhrases = 20; //this number will control how long a phrase will be blocked for (MaxRecentPhrases * timebetweenphraseusage)
	/**
	 * Same cap for the lastPic URL list that both download paths maintain.
	 */
	private static final int 		m_MaxLastPic = 100;
	
	/**
	 * Static, so phrase and picture choices in every instance draw from one sequence.
	 */
	private static final Random 	m_RandGen = new Random();
	
	/**
	 * The "type" extra of the last start command, or -1 when it is missing, in which case m_Task
	 * stops the service without doing any work. It is written on the main thread and read by the
	 * worker thread.
	 */
	private int						m_ReceivedType = -1;
	
	/**
	 * Returned from onBind; its onTransact only defers to Binder, so binding exposes no calls of
	 * its own.
	 */
	private final IBinder 			m_Binder = new Binder() { @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException { return super.onTransact(code, data, reply, flags); }  };
	
	/**
	 * Holds all blocking work (message query, network access, setBitmap) so that it runs off the
	 * main thread, where Android rejects network calls.
	 */
	Runnable m_Task = new Runnable() {
        public void run() {
            
        	// Negative means no usable type extra was delivered.
        	if(m_ReceivedType < 0)
        		stopSelf();
        	
        	else
        	{
        		WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
        		
        		if(wpm == null)
        		{
        			DebugText("Could not retrieve the WallpaperManager.");
        			// For an immediate request, the activity's progress dialog is closed with
        			// null, so no picture is passed back.
        			if(m_ReceivedType == Globals.m_IntentCodeImmediate)
        				WhatsUpWallpaperFREEActivity.m_This.CloseProgressDialog(null);
        		}
        		else
        		{
                    Calendar curDate = Calendar.getInstance();
                    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    
        			// Milliseconds between scheduled changes; the default of 86400000 is 24 hours.
        			// It also decides which messages count as new below.
        			long interval = config.getLong("interval", 86400000L);
        			
        			// Comma-separated phrases used in earlier runs, oldest first. Splitting ""
        			// yields one empty element, so later code checks recentPhrases.length() before
        			// relying on recentPhrasesList.
        			String recentPhrases = config.getString("recentPhrases", "");
        			String[] recentPhrasesList = recentPhrases.split(",");
        			
        			//get the SMS from Inbox
        			Bitmap pic = null;
        			Uri uri = Uri.parse("content://sms/");
        			String[] columns = { "date", "body" };
        			String sorting = "date DESC";
        			// Sorted newest first, so the break below can stop at the first old message
        			// once enough phrases exist.
        			Cursor c = getContentResolver().query(uri, columns, null, null, sorting);
        			ArrayList<String> phrases = new ArrayList<String>();
        			if(c != null)
        			{
        				// Regular expression used to split bodies into phrases. When no value is
        				// stored, the default joins the punctuation resource and the English
        				// binder-word resource as alternatives.
        				String delim = config.getString("delimeter", "");
        				if(delim.equalsIgnoreCase(""))
        					delim = getString(R.string.punctuation) + "|" + getString(R.string.binderwords_en);
        				
        				// Messages dated after this instant, one interval ago, count as new.
        				long recent = curDate.getTimeInMillis() - interval;
        				int numRejected = 0;
        				
        				int numSMSs = c.getCount();
        				if(c.moveToFirst())
        				{
        					// Every new message is read; older ones are read only while fewer than
        					// m_MinPhrases phrases exist. For example, with 5 phrases after the
        					// new messages, older messages keep being read until the count reaches
        					// 20, and the next old message ends the loop.
        					for(int i = 0; i < numSMSs; i++)
        					{
        						//older SMS are only used until the minimum number of phrases is reached
                				if(c.getLong(c.getColumnIndex("date")) <= recent && phrases.size() >= m_MinPhrases)
                					break;
        						
        						String body = c.getString(c.getColumnIndex("body"));
        						// Lowercased with a fixed locale so that matching against stored
        						// phrases does not depend on the device language.
        						body = body.toLowerCase(Locale.ENGLISH);
        						
        						//split words and add them to phrases list
        						String[] newWords = body.split(delim);
        						// Each piece between delimiter matches is a candidate phrase and
        						// may contain several words.
        						for(int j = 0; j < newWords.length; j++)
        						{
        							newWords[j] = newWords[j].trim();
        							// Keeps trimmed pieces of at least two characters. The recent
        							// check below is a substring test on the whole stored string,
        							// so a piece inside any stored phrase also counts as recent.
        							// Once m_MaxRejectedPhrases pieces have been rejected, all
        							// later pieces are kept.
        							if(!newWords[j].equals("") && newWords[j].length() > 1)
        							{
        								//check if phrase has previously been rejected or is recent (avoid showing the same wallpaper repeatedly)
        								if(numRejected >= m_MaxRejectedPhrases || !recentPhrases.contains(newWords[j]))
        									phrases.add(newWords[j]);
        								else
        									numRejected++;
        							}
        						}
        						
        						DebugText(body);
        						
        						//get next SMS
        						c.moveToNext();
        					}
        				}
        				
        				//close the SMS query
        		        c.close();
        			}
        			
    				//if there are not enough new SMS, add some recent phrases back to the list
    				if(phrases.size() < m_MinPhrases && recentPhrases.length() > 0)
    				{
    					// Refills from the stored list in oldest-first order until the minimum is
    					// met; these entries may duplicate phrases already collected.
    					for(int rN = 0; rN < recentPhrasesList.length && phrases.size() < m_MinPhrases; rN++)
    						phrases.add(recentPhrasesList[rN]);
    				}
    				
        			// Guarantees the selection loop has at least one phrase to search.
        			if(phrases.size() == 0)
        				phrases.add("nothing");
        			
        			//pick 3 phrases at random and try to find a pic
        			for(int i = 0; pic == null && i < 3 && !phrases.isEmpty(); i++)
       		    	{
        				//retrieve the phrase
        				int chosenIndex = m_RandGen.nextInt(phrases.size());
        				// The entry is removed right after, so the up to three tries each use a
        				// different list entry.
        				String chosenPhrase = phrases.get(chosenIndex);
        				
        				//remove the phrase from our temp list
        				phrases.remove(chosenIndex);
        				
        				System.out.println("Chosen phrase: " + chosenPhrase);
        				
        				//now find a random pic for this phrase
        				try
        				{
        					// The 3 is the number of candidate images DownloadDAPic may try to
        					// decode.
        					pic = DownloadDAPic(chosenPhrase, 3, config);
        					
        					//If no results are found, and the phrase has multiple words, try each single word on DA
        					if(pic == null && chosenPhrase.contains(" "))
        					{
        						// Each word longer than one character that is not found in
        						// recentPhrases is searched alone, stopping at the first word that
        						// yields a picture.
        						String[] singleWords = chosenPhrase.split(" ");
        						
        						//check if each word is a valid phrase to search
        						for(String curWord : singleWords)
        						{
        							if(curWord.length() > 1 && !recentPhrases.contains(curWord))
        							{
        			        			//find a DA pic for this word
        								pic = DownloadDAPic(curWord, 3, config);
        			        			if(pic != null)
        			        				break;
        							}
        						}
        					}
        					
        					//if phrase is still stuck, try Google
        					if(pic == null)
        						pic = DownloadGooglePic(chosenPhrase, 3, true, config);
        				}
        				catch (Exception e)
        				{
        					// Any failure, including network or parser errors, just moves on to
        					// the next phrase.
        					DebugText(e.getMessage());
        				}
        				
        				if(pic != null)
        				{
        					try 
        					{
        						// An IOException here resets pic, so the loop goes on to try
        						// another phrase.
        						wpm.setBitmap(pic);
        						
        						//was it from an alarm (normal interval)?
        						SharedPreferences.Editor editConfig = config.edit();
        						// Only scheduled runs advance nextChange; an immediate change
        						// leaves the schedule alone but still records the phrase.
        						if(m_ReceivedType != Globals.m_IntentCodeImmediate)
        						{
        							//calculate when the next wallpaper change will be
        				            curDate.set(Calendar.SECOND, 0);
        				            // Together with the line above, this zeroes seconds and
        				            // milliseconds so that a time rebuilt from hours and minutes
        				            // lands exactly on the minute.
        				            curDate.set(Calendar.MILLISECOND, 0);
        				            
        				            long lastChange = config.getLong("nextChange", 0);
        				            // When nextChange was never stored, the base is rebuilt from
        				            // startTime, an offset from midnight in milliseconds. For
        				            // example, startTime 30600000 gives hours 8 and minutes 30. At
        				            // 07:15 the date first moves back one day, so lastChange
        				            // becomes the previous day at 08:30 and the stored nextChange
        				            // is that time plus interval.
        				            if(lastChange == 0) //NOTE: this will only be necessary for the first run
        				            {
        				            	long startTime_base = config.getLong("startTime", 0);
        				            	int hours = (int)(startTime_base / 3600000L);
        				            	int minutes = (int)((startTime_base - hours*3600000) / 60000L);
        					    		if(curDate.get(Calendar.HOUR_OF_DAY) * 60 + curDate.get(Calendar.MINUTE) < hours * 60 + minutes)
        	        				        curDate.setTimeInMillis(curDate.getTimeInMillis() - 86400000L);
        					    		curDate.set(Calendar.HOUR_OF_DAY, hours);
        					    		curDate.set(Calendar.MINUTE, minutes);
        			                    
        					    		lastChange = curDate.getTimeInMillis();
        				            }
        				            
        				            // Stored as one interval after the previous scheduled change
        				            // rather than after now, so the schedule keeps its time of
        				            // day.
        				            editConfig.putLong("nextChange", lastChange + interval);
        						}
        						
        						//add this phrase to the ban list
        						if(recentPhrases.length() > 0)
        						{
        							//check if we need to shrink the banlist before adding a new phrase
        							if(recentPhrasesList.length >= m_MaxRecentPhrases)
        								recentPhrases = recentPhrases.substring(recentPhrases.indexOf(',') + 1);
        							
        							//cap it off with a comma
        							recentPhrases += ",";
        						}
    				        	// For example, with 20 stored phrases "p1,...,p20", p1 and its
    				        	// comma are cut, a comma is added and the new phrase is appended,
    				        	// leaving p2 through p20 followed by the new phrase.
    				        	recentPhrases += chosenPhrase;
    				        	editConfig.putString("recentPhrases", recentPhrases);
    				        	// commit writes synchronously, which suits this worker thread and
    				        	// completes before stopSelf.
    				        	editConfig.commit();
							} 
        					catch (IOException e) 
        					{
        						pic = null;
        						DebugText(e.getMessage());
							}
        				}
       		    	}
        			
        			// Immediate requests pass the result, or null, to the activity through its
        			// static m_This reference, which is null-checked here.
        			if(m_ReceivedType == Globals.m_IntentCodeImmediate)
        			{
                    	if(WhatsUpWallpaperFREEActivity.m_This != null)
                    		WhatsUpWallpaperFREEActivity.m_This.CloseProgressDialog(pic);
        			}
        			
                    // Ends the service after one attempt; each alarm or request starts a fresh
                    // run.
                    stopSelf(); //stop ourselves
        		}
        	}
        }
    };

	/**
	 * Reads the type extra and starts one worker thread per call. Returning START_REDELIVER_INTENT
	 * asks the system to restart the service with the same intent if its process is killed before
	 * stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Process the intent
        m_ReceivedType = -1;
        // A null intent or missing extras leave the code at -1, so the task only stops the
        // service.
        if(intent != null)
        {
        	Bundle extras = intent.getExtras();
        	if(extras != null)
        		m_ReceivedType = extras.getInt("type", -1);
        	
        }
        
        //Set the task and the service in motion
        Thread thr = new Thread(null, m_Task, "BgChanger");
        thr.start();
        
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * The work is driven only by start commands; binding just returns m_Binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		
		return m_Binder;
	}
	
	//Just download a bitmap pic from a URL
	private Bitmap DownloadPic(final String url) throws IOException 
	{
		// Returns null when OpenHttpConnection gives no stream, which happens on a reply other
		// than HTTP 200; IOExceptions from connecting reach the caller. decodeStream also yields
		// null for data it cannot decode.
		Bitmap bitmap;

		InputStream in = OpenHttpConnection(url);
		if(in != null)
		{
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		}
		else
		{
		    DebugText("Image not found");
		    bitmap = null;
		}
		
		return bitmap;
	}

	//Retrieve an inputstream on a given http url
	private InputStream OpenHttpConnection(final String urlString) throws IOException 
	{
	    final URL url = new URL(urlString); 
	    
	    URLConnection conn = url.openConnection();
	    
		// URLs whose protocol does not give an HttpURLConnection are rejected with an IOException.
		if(!(conn instanceof HttpURLConnection))              
		{
			throw new IOException("SA: Failed to open an HttpURLConnection.");
		}
		
	    final HttpURLConnection httpConn = (HttpURLConnection) conn;
	    httpConn.setAllowUserInteraction(false);
	    // Redirects are followed, so only the final response code is checked.
	    httpConn.setInstanceFollowRedirects(true);
	    httpConn.setRequestMethod("GET");
	    httpConn.connect();
	    final int response = httpConn.getResponseCode();                 
	    if (response == HttpURLConnection.HTTP_OK) 
	    {
	            // The caller owns this stream and must close it.
	            return httpConn.getInputStream();
	    }
		
	    // No stream when the server answers with anything other than HTTP 200.
	    return null;          
	}
	
	//Download a random picture from the Google image search results on a given phrase
	private Bitmap DownloadGooglePic(final String phrase, final int nAttempts, final boolean blockBlogResults, SharedPreferences config) throws Exception
	{
		Bitmap pic = null;
		// The UTF-8 encoded phrase goes right after q= in the base.
		String URL = m_GoogleURL_base + URLEncoder.encode(phrase, "UTF-8");
		URL = URL.replace(" ", "+");
		
		InputStream in = OpenHttpConnection(URL);
		// The whole result page is read into memory before it is scanned.
		StringBuilder source = InputStreamToString(in);  
		in.close();

		//now there should just be a series of images
		int	start = 0;
		int end = 0;
		ArrayList<String> urls = new ArrayList<String>();
		while(start >= 0)
		{
			start = source.indexOf("imgurl=", end);
			if(start >= 0)
			{
				start+= 7;
				end = source.indexOf("&", start);
				if(end > 0)
				{
					urls.add(source.substring(start, end));
				}
				else
					break;
			}
		}
		
		// No candidates means null, which lets the caller try the next phrase.
		if(urls.size() == 0)
			return null;
		else
		{
			String chosenPicUrl = "";
			int numLastPic = 0;
			// Comma-separated image URLs recently used by either download path.
			String lastPic = config.getString("lastPic", "");
			// Each try picks a random candidate. A URL already in lastPic is removed and still
			// uses up a try, and so does a failed download.
			for(int i = 0; pic == null && i < nAttempts && !urls.isEmpty(); i++)
		    {
				int chosenPic = m_RandGen.nextInt(urls.size());
				chosenPicUrl = urls.get(chosenPic);
				
				//apply special filters
				int filterRetries = 0;
				// Up to three times, a URL containing "blog" is dropped and another is drawn,
				// always leaving at least one candidate. The URL drawn last is kept even if it
				// also contains "blog".
				while(blockBlogResults && urls.size() > 1 && chosenPicUrl.contains("blog") && filterRetries < 3)
				{
					urls.remove(chosenPic);
					chosenPic = m_RandGen.nextInt(urls.size());
					chosenPicUrl = urls.get(chosenPic);
					filterRetries++;
				}
					
				
				//check if pic has been used recently
				if(lastPic.contains(chosenPicUrl))
				{
					urls.remove(chosenPic);
					continue; //choose another pic
				}
				
				//now download the chosen google pic
				try
				{
					// A failed download leaves the URL in the list, so a later try may pick it
					// again.
					pic = DownloadPic(chosenPicUrl);
				}
				catch (IOException e)
				{
					DebugText(e.getMessage());
				}
		    }
			
			if(pic != null)
			{
				//find how many recent pics there are
				numLastPic = 1;
				// Counts entries as commas plus one; for example, "a,b,c" gives 3.
				if(lastPic.length() > 0)
				{
					end = 0;
					while(end >= 0)
					{
						end = lastPic.indexOf(",", end + 1);
						if(end >= 0)
							numLastPic++;
					}
				}
				
				//add this to the pic ban list
				if(lastPic.length() > 0)
				{
					//check if we need to shrink the banlist before adding a new pic
					if(numLastPic >= m_MaxLastPic)
						lastPic = lastPic.substring(lastPic.indexOf(',') + 1);
					
					//cap it off with a comma
					lastPic += ",";
				}
				// When numLastPic has reached m_MaxLastPic, the oldest URL was cut above before
				// this append, so the list stays at that size.
				lastPic += chosenPicUrl;
				SharedPreferences.Editor editConfig = config.edit();
				editConfig.putString("lastPic", lastPic);
				editConfig.commit();
			}
		}
		
		return pic;
	}
	
	//Download a random picture from a DA search on a given phrase
	private Bitmap DownloadDAPic(final String phrase, final int nAttempts, SharedPreferences config) throws Exception
	{
		// Read once and passed to findDAImages, so feed items whose image is already listed are
		// not collected.
		String lastPic = config.getString("lastPic", "");
		int numLastPic = 0;
		Bitmap pic = null;
		
		// Searches across all time with no category filter.
		String url = generateDASearchUrl(phrase, null, true);
		ArrayList<String> urls = findDAImages(url, lastPic);		
			
		if(urls.isEmpty())
			return null;
		else
		{
			String chosenPicUrl = "";
			// No lastPic check happens here because findDAImages has already excluded listed URLs.
			for(int i = 0; pic == null && i < nAttempts && !urls.isEmpty(); i++)
		    {
				int chosenPic = m_RandGen.nextInt(urls.size());
				chosenPicUrl = urls.get(chosenPic);
				
				//now download the chosen DA pic
				try
				{
					pic = DownloadPic(chosenPicUrl);
				}
				catch (IOException e)
				{
					DebugText(e.getMessage());
				}
		    }
			
			// Same list upkeep as in DownloadGooglePic: count the entries, drop the oldest at
			// m_MaxLastPic, then append after a comma.
			if(pic != null)
			{
				//find how many recent pics there are
				numLastPic = 1;
				if(lastPic.length() > 0)
				{
					int end = 0;
					while(end >= 0)
					{
						end = lastPic.indexOf(",", end + 1);
						if(end >= 0)
							numLastPic++;
					}
				}
				
				//add this to the pic ban list
				if(lastPic.length() > 0)
				{
					//check if we need to shrink the banlist before adding a new pic
					if(numLastPic >= m_MaxLastPic)
						lastPic = lastPic.substring(lastPic.indexOf(',') + 1);
					
					//cap it off with a comma
					lastPic += ",";
				}
				lastPic += chosenPicUrl;
				SharedPreferences.Editor editConfig = config.edit();
				editConfig.putString("lastPic", lastPic);
				editConfig.commit();
			}
		}
		
		return pic;
	}

	//Read the contents of an InputStream into a String object
	private StringBuilder InputStreamToString(InputStream is) throws IOException 
	{
		//read it with BufferedReader
		StringBuilder total = new StringBuilder();
		// Uses the platform default charset. readLine strips line breaks and the lines are joined
		// with nothing between them, so the scan in DownloadGooglePic works on one continuous
		// string.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = rd.readLine()) != null) 
		{
		  total.append(line);
		}
		
		return total;
	}
	
	private String generateDASearchUrl(String phrase, final String category, final boolean alltime)
	{
		// For example, with phrase "red car", a null category and alltime true, encoding gives
		// red+car and the result is the base followed by "+red+car".
		String result = m_DAURL_base;
		
		try {
			// UTF-8 is a charset every Java platform supports; if encoding failed, the phrase
			// would be used as given.
			phrase = URLEncoder.encode(phrase, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		result += "+" + phrase;
		
		// The category is appended as an "in:" filter, where %3A encodes ':'.
		if(category != null)
			result += "+in%3A" + category;
		
		if(!alltime)
			result += m_DAMaxAgeString;
		
		return result;
	}
	
	//Find all images from a given DA Search URL that are not in m_DABannedSubCategories
	private static ArrayList<String> findDAImages(final String url, final String previousPics) throws Exception {
	    ArrayList<String> imageUrls = new ArrayList<String>();
	    
	    // openStream reads the feed directly, without the response-code check that
	    // OpenHttpConnection makes.
	    URL searchUrl = new URL(url);
	    InputStream in = searchUrl.openStream();
	    
	    try {
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        // A null encoding lets the parser detect the encoding from the document.
        parser.setInput(in, null);
        String tagName;
        String imageUrl = null;

        int eventType = parser.getEventType();
        // Stops after 10 collected URLs, so later feed items are never parsed.
        while(eventType != XmlPullParser.END_DOCUMENT && imageUrls.size() < 10) {
            // Each item start begins an inner walk over that item's events, with eventType holding
            // the current event and tagName its element name.
            if(eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
            	eventType = parser.next();
            	tagName = parser.getName();
                
            	while(parser.getEventType() != XmlPullParser.END_DOCUMENT)
                {
                	//moved onto a new item
                	if(eventType == XmlPullParser.END_TAG)
                	{
                		// Reaching the closing item tag adds the pending URL, if any, and resets
                		// it.
                		if(tagName.equals("item"))
                		{
                			if(imageUrl != null)
                			{
                				imageUrls.add(imageUrl);
                				imageUrl = null;
                			}
                			break;
                		}
                	}
                    else if(eventType == XmlPullParser.START_TAG)
                    {
                    	//read out the image url
                        if (tagName.equals("media:content"))
                        {
                        	// The image URL comes from the url attribute of media:content.
                        	imageUrl = parser.getAttributeValue(null, "url");
                        	// An already-used image clears the URL and stops reading this item.
                        	if(previousPics.contains(imageUrl))
                        	{
                        		imageUrl = null;
                        		break;
                        	}
                        }
                        
                        //only add nonadult images
                        else if(tagName.equals("media:rating"))
                        {
                        	// nextText reads the element's text; any rating other than nonadult
                        	// stops reading the item.
                        	if(!parser.nextText().equals("nonadult"))
                            	break;
                        }
                        
                        //filter out certain categories
                        else if(tagName.equals("media:category"))
                        {
                        	// matches must cover the whole category text.
                        	if(parser.nextText().matches(m_DABannedSubCategories))
                        		break;
                        }
                    }
                    eventType = parser.next();
                    tagName = parser.getName();
                }
            }

            // Advances past the event just handled, which after an inner walk is the item's end
            // tag or the event where reading stopped.
            eventType = parser.next();
        }
	    } finally {
	    	in.close();
	    }
	    return imageUrls;
	}
	
	//DEBUG CODE
	private static void DebugText(final String s)
	{
		// Prints only when cfg_debug is set.
		if(!cfg_debug)
			return;
		
		System.out.println(s);
	}

}
