/*
 * Fetches a time string from a fixed server address and port over UDP, and compares two
 * yyyyMMddHHmmss timestamp strings. loadNtpTime sends a request built by NtpMessage, then formats
 * the reply's transmit timestamp with NtpMessage.timestampToString. timeSub parses two strings in
 * GMT and returns how many seconds apart they are, but only when both fall in the same hour. The
 * methods share no state, and each call makes its own socket or formatter.
 */
package com.jaltenex.jiezu.passenger.ntp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GetServerTime {

    private final static String NTP_SERVER = "203.117.180.36"; //NTP服务器地址
    private final static int PORT = 123;

    /**
     * Returns the absolute gap in seconds, or -1 if either string is empty, fails to parse, or
     * differs in year, month, day or hour. Only minute and second are compared, so results run
     * from 0 to 3599. For example, with minute:second 30:05 and 45:10 in the same hour, the result
     * is |(45*60+10) - (30*60+5)| = |2710 - 1805| = 905. A null argument throws
     * NullPointerException at the equals check.
     */
    public static int timeSub(String msgTime, String ntpTime) {
        int retCode = -1;
        if (msgTime.equals("") || ntpTime.equals("")) {
            return retCode;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The formatter and both calendars use GMT, so the fields read back match the digits in
        // the strings whatever the device time zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date dMsg = sdf.parse(msgTime);
            Date dNtp = sdf.parse(ntpTime);
            Calendar calMsg = Calendar.getInstance();
            calMsg.setTimeZone(TimeZone.getTimeZone("GMT"));
            calMsg.setTime(dMsg);
            Calendar calNtp = Calendar.getInstance();
            calNtp.setTimeZone(TimeZone.getTimeZone("GMT"));
            calNtp.setTime(dNtp);
            // Times a few seconds apart across an hour boundary, such as 59:59 and 00:01 of the
            // next hour, still return -1.
            if (calMsg.get(Calendar.YEAR) != calNtp.get(Calendar.YEAR)
                    || calMsg.get(Calendar.MONTH) != calNtp.get(Calendar.MONTH)
                    || calMsg.get(Calendar.DAY_OF_MONTH) != calNtp.get(Calendar.DAY_OF_MONTH)
                    || calMsg.get(Calendar.HOUR_OF_DAY) != calNtp.get(Calendar.HOUR_OF_DAY)) {
                return retCode;
            }
            int iNtp = calNtp.get(Calendar.MINUTE) * 60 + calNtp.get(Calendar.SECOND);
            int iMsg = calMsg.get(Calendar.MINUTE) * 60 + calMsg.get(Calendar.SECOND);
            retCode = Math.abs(iNtp - iMsg);
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return retCode;
    }

    /**
     * 取NTP服务器时间.
     */
    public static String loadNtpTime() {

        // Allows RETRY + 1 = 3 attempts, each waiting at most TIMEOUT = 3000 ms on receive.
        int RETRY = 2;
        int TIMEOUT = 3 * 1000;
        // Stays empty if every attempt times out or a socket error occurs; timeSub returns -1 for
        // such a value.
        String serverTime = "";
        InetAddress ipv4Addr = null;
        try {
            ipv4Addr = InetAddress.getByName(NTP_SERVER);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        boolean done = false;
        boolean alive = false;
        DatagramSocket s = null;
        // Every path through the try sets done, so the outer loop body runs once; retries happen
        // in the inner for loop.
        while (!done) {
            try {
                // Send request
                s = new DatagramSocket();
                s.setSoTimeout(TIMEOUT);
                // alive stops the loop after the first reply. A receive timeout is caught inside
                // the loop, so the next attempt reuses the same socket.
                for (int i = 0; (i <= RETRY) && !alive; i++) {
                    try {
                        // The same array is handed to the response packet, so the reply overwrites
                        // the request bytes in place.
                        byte[] buffer = new NtpMessage().toByteArray();
                        DatagramPacket request = new DatagramPacket(buffer, buffer.length, ipv4Addr, PORT);
                        // Send it
                        long sendTime = System.currentTimeMillis();
                        s.send(request);
                        // Read response
                        DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                        s.receive(response);
                        // Immediately record the incoming timestamp
                        long destinationTimestamp = System.currentTimeMillis();
                        double destinationTimestampDouble = (destinationTimestamp / 1000.0) + 2208988800.0;
                        // Process response
                        NtpMessage msg = new NtpMessage(response.getData());
                        // The result is the server's transmit timestamp as
                        // NtpMessage.timestampToString formats it.
                        serverTime = NtpMessage.timestampToString(msg.transmitTimestamp);
                        System.out.println(serverTime);
                        alive = true;
                    } catch (InterruptedIOException e) {
                        // timed out waiting for a response, retry
                    }
                }
                done = true;
            } catch (NoRouteToHostException e) {
                System.out.println("No route to host exception for address: " + ipv4Addr);
                done = true;
            } catch (ConnectException e) {
                e.fillInStackTrace();
                System.out.println("Connection exception for address: " + ipv4Addr);
                done = true;
            } catch (IOException e) {
                e.fillInStackTrace();
                System.out.println("IOException while polling address: " + ipv4Addr);
                done = true;
            } finally {
                // The socket is closed on every exit path, including after the catches above.
                if (s != null) {
                    s.close();
                }
            }
        }
        return serverTime;
    }

}
