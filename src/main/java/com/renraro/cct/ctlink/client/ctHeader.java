/*
 * Builds and reads a fixed 33-byte little-endian message header held in one reusable buffer.
 * Callers set fields through the setters and then call getHeader, which packs every field into the
 * buffer and has updateTime stamp the current local time into bytes 2 to 8. parseHeader works the
 * other way, copying 33 received bytes in and unpacking them into the same fields. Dotted-decimal
 * address strings pass through IpAddressToByteArray and IpAddressToInt before they are stored as
 * ints. Packing and parsing both overwrite the same fields and buffer.
 */
package com.renraro.cct.ctlink.client;

import android.util.Log;

import java.util.Calendar;

public class ctHeader {

    /**
     * Total header size. getHeader and updateTime between them write indices 0 through 32, and
     * parseHeader copies exactly this many bytes.
     */
    public static final int HEADER_LENGHT = 33;

    private static final String LOG_TAG = "ctClient";

    /**
     * A single buffer reused by every call: getHeader returns this same array, so a later
     * getHeader or parseHeader changes bytes that a caller still holds.
     */
    private byte[] header = new byte[HEADER_LENGHT];

    /**
     * Set to the payload size before getHeader, but after parseHeader it holds the raw length
     * field from the wire.
     */
    private short  pLength = 0 ;
    private short  pYear ;
    private byte   pMonth ;
    private byte   pDay ;
    private byte   pHour ;
    private byte   pMin ;
    private byte   pSec ;
    private short  pType;
    private short  pSType;
    /**
     * Defaults that go out unless a setter changes them: flags 0, priority 5, source instance 1,
     * and 0 for the other settable fields.
     */
    private byte   pFlags=0;
    private byte   pPriority=5;
    private int    pIPSource;
    private short pPortSource=0;
    private int      pIPDestination;
    private short pPortDestination;
    private byte   pInstanceIDSource=1;
    private byte   pInstanceIDDestination=0;
    private byte   pTagSource=0;
    private byte   pTagDestination=0;
    private short pExtInfo=0;


    /**
     * Packs the fields little-endian, with the low byte at the lower index; bytes 2 to 8 are left
     * to updateTime.
     */
    public byte[] getHeader(){
        // The length field is pLength plus 31, the count of header bytes after the two length
        // bytes. Example: pLength 100 gives 131, so byte 0 is 0x83 and byte 1 is 0; pLength 32767
        // gives 32798, written as 0x1E then 0x80.
        header[0]=(byte)((pLength+HEADER_LENGHT-2) &0xff);
        header[1]=(byte)(((pLength+HEADER_LENGHT-2)>>8) &0xff);
        header[9]=(byte)(pType  &0xff);
        header[10]=(byte)((pType>>8) &0xff);
        header[11]=(byte)(pSType  &0xff);
        header[12]=(byte)((pSType>>8) &0xff);
        header[13]=pFlags;
        header[14]=pPriority;
        header[15]=(byte)((pIPSource>>0)  &0xff);
        header[16]=(byte)((pIPSource>>8)  &0xff);
        header[17]=(byte)((pIPSource>>16)  &0xff);
        header[18]=(byte)((pIPSource>>24)  &0xff);
        header[19]=(byte)((pPortSource>>0)  &0xff);
        header[20]=(byte)((pPortSource>>8)  &0xff);
        header[21]=(byte)((pIPDestination>>0)  &0xff);
        header[22]=(byte)((pIPDestination>>8)  &0xff);
        header[23]=(byte)((pIPDestination>>16)  &0xff);
        header[24]=(byte)((pIPDestination>>24)  &0xff);
        header[25]=(byte)((pPortDestination>>0)  &0xff);
        header[26]=(byte)((pPortDestination>>8)  &0xff);
        header[27]=pInstanceIDSource;
        header[28]=pInstanceIDDestination;
        header[29]=pTagSource;
        header[30]=pTagDestination;
        header[31]=(byte)((pExtInfo>>0)  &0xff);
        header[32]=(byte)((pExtInfo>>8)  &0xff);

        // Runs last, so the time bytes reflect the moment of packing; each call stamps a new time
        // even when no field changed.
        updateTime();
        return header;
    }

    /**
     * Data needs at least 33 bytes or arraycopy throws, and bytes past 33 are ignored. The length
     * field goes into pLength as read, without subtracting the 31 that getHeader adds.
     */
    public void parseHeader(byte[] Data){
        System.arraycopy(Data, 0, header, 0, HEADER_LENGHT);

        // Two-byte fields are rebuilt low byte first, and masking with 0xff stops sign extension.
        // For example, bytes 0x83 and 0x00 give 131 rather than a negative value.
        pLength = (short)((0xff&header[0])|((0xff&header[1])<<8));
        pYear = (short)((0xff&header[2])|((0xff&header[3])<<8));
        pMonth = header[4];
        pDay = header[5];
        pHour = header[6];
        pMin = header[7];
        pSec = header[8];
        pType = (short)((0xff&header[9])|((0xff&header[10])<<8));
        pSType = (short)((0xff&header[11])|((0xff&header[12])<<8));
        pFlags = header[13];
        pPriority = header[14];
        // The four bytes reassemble into the int exactly as getHeader wrote them, so the int form
        // of an address round-trips unchanged.
        pIPSource = (0xff&header[15])|((0xff&header[16])<<8)|((0xff&header[17])<<16)|((0xff&header[18])<<24);
        pPortSource = (short)((0xff&header[19])|((0xff&header[20])<<8));
        pIPDestination = (0xff&header[21])|((0xff&header[22])<<8)|((0xff&header[23])<<16)|((0xff&header[24])<<24);
        pPortDestination = (short)((0xff&header[25])|((0xff&header[26])<<8));
        pInstanceIDSource = header[27];
        pInstanceIDDestination = header[28];
        pTagSource = header[29];
        pTagDestination = header[30];
        pExtInfo = (short)((0xff&header[31])|((0xff&header[32])<<8));
    }

    public short getPayloadLength(){
        return pLength;
    }

    public void setPayloadLength(short Length){
        pLength = Length;
    }

    public short getType(){
        return pType;
    }

    public void setType(short Type){
        pType = Type;
    }

    public short getSType(){
        return pSType;
    }

    public void setSType(short SType){
        pSType = SType;
    }

    public byte getFlags(){
        return pFlags;
    }

    public void setFlags(byte  Flags){
        pFlags = Flags;
    }

    public byte getPriority(){
        return pPriority;
    }

    public void setPriority(byte   Priority){
        pPriority = Priority;
    }

    public int getIPSource() {
        return pIPSource;
    }

    public void setIPSource(int IPSrc){
        pIPSource = IPSrc;
    }

    /**
     * The string form goes through IpAddressToInt. A malformed string is logged, not thrown, and
     * leaves zero in the octets that were not parsed.
     */
    public void setIPSource(String IPSrc){
        pIPSource = IpAddressToInt(IPSrc);
    }

    public short getPortSource() {
        return pPortSource;
    }

    public void setPortSource(short PortSrc) {
        pPortSource = PortSrc;
    }

    public int getIPDestination() {
        return pIPDestination;
    }

    public void setIPDestination(int IPDst){
        pIPDestination = IPDst;
    }

    public void setIPDestination(String IPDst){
        pIPDestination = IpAddressToInt(IPDst);
    }

    public short getPortDestination() {
        return pPortDestination;
    }

    public void setPortDestination(short PortDst) {
        pPortDestination = PortDst;
    }

    public byte getInstanceIDSource() {
        return pInstanceIDSource;
    }

    public void setInstanceIDSource(byte  InstanceIDSrc){
        pInstanceIDSource = InstanceIDSrc;
    }

    public byte  getInstanceIDDestination() {
        return pInstanceIDDestination;
    }

    public void setInstanceIDDestination(byte InstanceIDDst) {
        pInstanceIDDestination = InstanceIDDst;
    }

    public byte getTagSource() {
        return pTagSource;
    }

    public void setTagSource(byte TagSrc){
        pTagSource = TagSrc;
    }

    public byte  getTagDestination() {
        return pTagDestination;
    }

    public void setTagDestination(byte TagDst) {
        pTagDestination = TagDst;
    }

    public short getExtInfo() {
        return pExtInfo;
    }

    public void setExtInfo(short ExtInfo) {
        pExtInfo = ExtInfo;
    }

    /**
     * Every field reads the same Calendar instance, so all are of one instant. Month gets 1 added
     * because Calendar.MONTH counts from 0.
     */
    private void updateTime(){
        Calendar now = Calendar.getInstance();
        pYear = (short)now.get(Calendar.YEAR);
        pMonth=(byte)(1+now.get(Calendar.MONTH));
        pDay = (byte)now.get(Calendar.DAY_OF_MONTH);
        pHour = (byte)now.get(Calendar.HOUR_OF_DAY);
        pMin = (byte)now.get(Calendar.MINUTE);
        pSec = (byte)now.get(Calendar.SECOND);

        // The year is split low byte first across indices 2 and 3, the same order as the other
        // two-byte fields.
        header[2]=(byte)((pYear)&0xff);
        header[3]=(byte)((pYear>>8)&0xff);
        header[4]=pMonth;
        header[5]=pDay;
        header[6]=pHour;
        header[7]=pMin;
        header[8]=pSec;
    }

    private byte[] IpAddressToByteArray(String IPAddress){
        int i,j=0,group=0;
        byte[] ip_grouped = new byte[4];

        try{
            for(i=0;i<IPAddress.length();i++){
                // Only the first three dots store a group. A fourth dot bumps group to 4, so the
                // tail is never parsed and index 0 stays 0.
                if (IPAddress.substring(i,i + 1).equals(".")){
                    if(group == 0){
                        // Each group is parsed as a short and then cast to byte, so values above
                        // 255 wrap (300 becomes 44) and values above 32767 throw.
                        ip_grouped[3] = (byte)Short.parseShort(IPAddress.substring(j,i),10);
                        j=i+1;
                    }
                    if(group == 1){
                        ip_grouped[2] = (byte)Short.parseShort(IPAddress.substring(j,i),10);
                        j=i+1;
                    }
                    if(group == 2){
                        ip_grouped[1] = (byte)Short.parseShort(IPAddress.substring(j,i),10);
                        j=i+1;
                    }
                    group=group+1;
                }
            }
            // The final group after the last dot is parsed only when there were exactly three
            // dots; with fewer, index 0 stays 0.
            if(group == 3){
                ip_grouped[0] = (byte)Short.parseShort(IPAddress.substring(j,i), 10);
            }
        }catch (Exception e){
            Log.e(LOG_TAG, "IP Address exception: " + e.getMessage());
        }
        return ip_grouped;
    }

    private int IpAddressToInt(String IPAddress){
        byte[] ip_grouped = IpAddressToByteArray(IPAddress);

        return ((0xff&ip_grouped[3])<<24)|((0xff&ip_grouped[2])<<16)|((0xff&ip_grouped[1])<<8)|(0xff&ip_grouped[0]);
    }
}
