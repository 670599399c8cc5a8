/*
 * Holds one snapshot row for DBHelperOs: an id, four byte counters, a breakdown string, three
 * battery readings, a daysig string and two date strings. DBHelperOs builds it through the
 * all-arguments constructor in getOs and through setters in getAllOs and getLastXOs. addOsRecord
 * reads its getters but leaves idpk and the dates to SQLite and the current time, and
 * updateOsRecord uses idpk only to choose the row.
 */
package info.selmevia.taskmanager;

public class DataOs {
	/**
	 * Fields without private can be read and written directly by any class in this package,
	 * bypassing the setters; the private ones are reachable only through accessors.
	 */
	int idpk;
	long totalTxByteNum;
	long totalRxByteNum;
	private long mobileTxByteNum;
	private long mobileRxByteNum;
	private String interfaceBreakdownByteStr;
	long batteryLevelNum;
	long batteryTempNum;
	long batteryVoltageNum;
	String daysig;
	String createDate;
	private String modifyDate;

	/**
	 * Leaves numbers at 0 and strings at null, so an update or delete before setIdpk targets id 0.
	 */
	public DataOs() {

	}

	/**
	 * Parameter order matches the values DBHelperOs.getOs passes. Several adjacent parameters are
	 * longs, so a swapped argument compiles unnoticed.
	 */
	public DataOs(
			int idpk, 
			long totalTxByteNum, 
			long totalRxByteNum, 
			long mobileTxByteNum,
			long mobileRxByteNum, 
			String interfaceBreakdownByteStr, 
			long batteryLevelNum,
			long batteryTempNum,
			long batteryVoltageNum,
			String daysig,
			String createDate, 
			String modifyDate) {
		
		this.idpk = idpk;
		this.totalTxByteNum = totalTxByteNum;
		this.totalRxByteNum = totalRxByteNum;
		
		this.mobileTxByteNum = mobileTxByteNum;
		this.mobileRxByteNum = mobileRxByteNum;
		
		this.interfaceBreakdownByteStr = interfaceBreakdownByteStr;
		this.batteryLevelNum = batteryLevelNum;
		
		this.batteryTempNum = batteryTempNum;
		this.batteryVoltageNum = batteryVoltageNum;
		
		this.daysig = daysig;
		
		this.createDate = createDate;
		this.modifyDate = modifyDate;
	}

	public void setIdpk(int idpk) {
		this.idpk = idpk;
	}

	public int getIdpk() {
		return this.idpk;
	}

	public void setTotaltxbytenum(long totalTxByteNum) {
		this.totalTxByteNum = totalTxByteNum;
	}

	public long getTotaltxbytenum() {
		return this.totalTxByteNum;
	}

	public void setTotalrxbytenum(long totalRxByteNum) {
		this.totalRxByteNum = totalRxByteNum;
	}

	public long getTotalrxbytenum() {
		return this.totalRxByteNum;
	}

	public void setMobiletxbytenum(long mobileTxByteNum) {
		this.mobileTxByteNum = mobileTxByteNum;
	}

	public long getMobiletxbytenum() {
		return this.mobileTxByteNum;
	}

	public void setMobilerxbytenum(long mobileRxByteNum) {
		this.mobileRxByteNum = mobileRxByteNum;
	}

	public long getMobilerxbytenum() {
		return this.mobileRxByteNum;
	}

	public void setInterfacebreakdownbytestr(String interfaceBreakdownByteStr) {
		this.interfaceBreakdownByteStr = interfaceBreakdownByteStr;
	}

	public String getInterfacebreakdownbytestr() {
		return this.interfaceBreakdownByteStr;
	}

	public void setBatterylevelnum(long batteryLevelNum) {
		this.batteryLevelNum = batteryLevelNum;
	}

	public long getBatterylevelnum() {
		return this.batteryLevelNum;
	}

	public void setBatterytempnum(long batteryTempNum) {
		this.batteryTempNum = batteryTempNum;
	}

	public long getBatterytempnum() {
		return this.batteryTempNum;
	}

	public void setBatteryvoltagenum(long batteryVoltageNum) {
		this.batteryVoltageNum = batteryVoltageNum;
	}

	public long getBatteryvoltagenum() {
		return this.batteryVoltageNum;
	}

	public void setDaysig(String daysig) {
		this.daysig = daysig;
	}

	public String getDaysig() {
		return this.daysig;
	}

	public void setCreatedate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreatedate() {
		return this.createDate;
	}

	public void setModifydate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getModifydate() {
		return this.modifyDate;
	}	
}
