/*
 * Reads the per-interface statistics table the kernel exposes under /proc/net/xt_qtaguid and turns
 * it into either a yes/no answer or a list of InterfaceData. Both methods open the same static
 * file through ProcFileReader and read it token by token. Each closes the reader in a finally
 * block whether or not parsing succeeded, so a failure gives false or whatever rows were gathered
 * before it.
 */
package info.selmevia.taskmanager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class InterfaceStatParser
{
    private static File statFile = new File("/proc/net/xt_qtaguid/iface_stat_all");

    /**
     * Returns true as soon as any string read from the file, lower-cased, starts with one of the
     * prefixes below or contains "eth". Any Exception or Error while opening or reading leaves the
     * result false.
     */
    public static boolean IsInterfaceStatSupported(){
        boolean b = false;
        ArrayList<String> list = new ArrayList<String>();

        ProcFileReader reader = null;
        try
        {
            reader = new ProcFileReader(new FileInputStream(statFile));
            while ( reader.hasMoreData() )
            {
                String ifname = reader.nextString();
                // Locale.US keeps lower-casing independent of the device language, so a name such
                // as "WLAN0" always becomes "wlan0".
                ifname = (ifname!=null) ? ifname.toLowerCase(Locale.US) : ifname;
                if ( ifname.startsWith("wlan") || ifname.startsWith("lo")// wlan or lo
                        || ifname.startsWith("p2p")
                        || ifname.contains("eth")
                        || ifname.startsWith("em")
                        ||  ifname.startsWith("p")
                        )
                {
                    b = true;
                    break;
                }
            }
        }
        catch ( Exception e) {
            // unreadable stat file: treated as not supported
        } catch (Error e) {
            // treated as not supported
        } finally {
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

	public static ArrayList<InterfaceData> getActiveIfData(Context context)
	{
		ArrayList<InterfaceData> list = new ArrayList<InterfaceData>();

		ProcFileReader reader = null;
		try
		{
			reader = new ProcFileReader(new FileInputStream(statFile));
			while ( reader.hasMoreData() )
			{
                String ifname = reader.nextString();
				// Each line is read as: name, active flag, four skipped counters, then rx bytes,
				// rx packets, tx bytes and tx packets. Reading all of them before testing the flag
				// keeps the reader aligned for the next line.
				int active = reader.nextInt();
				InterfaceData data = new InterfaceData();
				reader.nextLong(); //ignore 1st num of statistics docs.
				reader.nextLong(); // ignore 2nd num of statistics docs.
				reader.nextLong(); // ignore 3rd num of statistics docs.
				reader.nextLong(); // ignore 4th num of statistics docs.

				data.downloadByte = reader.nextLong(); //rx bytes
				data.downloadPacket = reader.nextLong(); //rx packets
				data.uploadByte = reader.nextLong(); //tx bytes
				data.uploadPacket = reader.nextLong(); //tx packets

				// Discards any remaining fields so the next pass starts on the next line's name.
				reader.finishLine();

				// Inactive rows are consumed but dropped; for example, a row whose flag is 0 adds
				// nothing.
				if ( active != 0 )
				{
					data.name = ifname;
					list.add(data);
				}
			}
		}
		catch ( Exception e) {
			// A parse failure ends the loop, and rows added before it are still returned.
			e.printStackTrace();
		} finally {
			if ( reader != null )
			{
				try
				{
					reader.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
