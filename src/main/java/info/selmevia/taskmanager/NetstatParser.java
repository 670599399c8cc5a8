/*
 * Runs the system netstat command with numeric addresses and wide output, and reads its standard
 * output through a Scanner split on newlines. One method only probes whether the command gives
 * usable output. The other turns each connection row into a NetstatData record with the foreign
 * address split into host and port. Each call starts its own process, and nothing is kept between
 * calls except the command array. Every failure, including an Error, is printed and turned into
 * false or a shorter list instead of being thrown.
 */
package info.selmevia.taskmanager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class NetstatParser {
    /**
     * Passed straight to Runtime.exec, so each element is one argument and no shell is involved.
     */
    public static final String[] NETSTAT_CMD = {"netstat", "-n", "-W"};

    public NetstatParser() {
    }

    /**
     * Judges support from the first output line alone. It returns true when that line holds
     * "Address" or "Active", or names a known connection state. It returns false on empty output,
     * on any other first line, or on any exception or Error.
     */
    public static boolean IsNetStatCommandSupported() {
        InputStream inputStream = null;
        Scanner scanner = null;
        Process process = null;

        try {

            process = Runtime.getRuntime().exec(NETSTAT_CMD);
            inputStream = process.getInputStream();
            scanner = new Scanner(inputStream).useDelimiter("\n");

            StringBuffer lines = new StringBuffer();
            // Only one line is ever read here, so lines holds at most the first line of output.
            if (scanner.hasNext()) {

                String line = scanner.next();
                lines.append(line);
                // A header line counts as proof that netstat ran and printed its table.
                if (line.contains("Address")) {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (scanner != null) {
                            scanner.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                } else if (line.contains("Active")) {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (scanner != null) {
                            scanner.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } else {
                // With no output at all, lines stays empty, no state name matches below, and the
                // method returns false.
                lines.append("");
            }


            if (lines.toString().contains("ESTABLISHED")
                    || lines.toString().contains("SYN_SENT")
                    || lines.toString().contains("SYN_RECV")
                    || lines.toString().contains("FIN_WAIT1")
                    || lines.toString().contains("FIN_WAIT2")
                    || lines.toString().contains("TIME_WAIT")
                    || lines.toString().contains("CLOSED")
                    || lines.toString().contains("CLOSE_WAIT")
                    || lines.toString().contains("LAST_ACK")
                    || lines.toString().contains("LISTEN")

                    || lines.toString().contains("UNKNOWN")
                    ) {
                // a known connection state was found

            } else {
                // no known connection state in the output
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (scanner != null) {
                        scanner.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return false;
        } catch (Error error) {
            error.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }


        // Reached only when the first line named a known state.
        return true;
    }

    /**
     * Returns one entry per row before the domain socket section. The list is never null, and it
     * is empty if the command cannot run.
     */
    public static ArrayList<NetstatData> parseNetstat() {
        ArrayList<NetstatData> netstats = new ArrayList<NetstatData>();

        String line;
        InputStream inputStream = null;
        Scanner scanner = null;
        Process process = null;

        try {

            process = Runtime.getRuntime().exec(NETSTAT_CMD);
            inputStream = process.getInputStream();
            scanner = new Scanner(inputStream).useDelimiter("\n");

            StringBuffer lines = new StringBuffer();

            while (scanner.hasNext()) {
                // Trimming removes leading spaces and any trailing carriage return, so the split
                // below does not yield an empty first field.
                line = scanner.next().trim();
                lines.append(line);
                // Header lines are skipped rather than parsed as rows.
                if (line.contains("Address") || line.contains("Active Internet")) {
                    continue;
                } else if (line.contains("Active") && line.contains("domain sockets")) {
                    // Everything after the domain socket heading is socket paths, not internet
                    // connections, so reading stops here.
                    break;
                } else {

                    // protocol first; local address, foreign address and state are the last three columns
                    String[] splits = line.split(" +");
                    String protocol = splits[0];
                    String localAddress = splits[splits.length - 3];
                    String foreign = splits[splits.length - 2];
                    String state = splits[splits.length - 1];

                    NetstatData netstat = new NetstatData();

                    netstat.protocol = protocol;
                    netstat.localAddress = localAddress;
                    netstat.remoteEndpoint = foreign;
                    netstat.state = state;

                    String host = "";
                    String port = "";

                    try {
                        int index = netstat.remoteEndpoint.lastIndexOf(":");
                        if (index > 0) {
                            host = netstat.remoteEndpoint.substring(0, index);
                            port = netstat.remoteEndpoint.substring(index);
                        } else {
                            // no ':' separator
                            host = netstat.remoteEndpoint;
                        }

                        netstat.remoteAddress = host;
                        netstat.remotePort = port;
                    } catch (Exception e) {
                        e.printStackTrace();
                        netstat.remoteAddress = netstat.remoteEndpoint;
                        netstat.remotePort = port;
                    }

                    netstats.add(netstat);
                }
            }

            // Closes the streams on normal completion; the finally block closes them again.
            if (inputStream != null) {
                inputStream.close();
            }
            if (scanner != null) {
                scanner.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } catch (Error error) {
            error.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (scanner != null) {
                    scanner.close();

                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }

        // May be partial if an exception stopped the loop midway.
        return netstats;
    }
}
