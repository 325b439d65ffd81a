/*
 * Wraps one MIDP record store that is opened in the constructor and used until close(), giving
 * byte-array read, overwrite, append and emptiness checks by record ID.
 */
package quanovio;

import javax.microedition.rms.RecordStore;

class RecordStoreWrapper
{

  private RecordStore recordStore = null;
  
  
  
  RecordStoreWrapper(String recordStoreName, boolean createIfNecessary) 
  throws Exception
  {
    recordStore = RecordStore.openRecordStore(recordStoreName,createIfNecessary);
  }

  public void  writeRecord(int RecordNo, byte[] inputBytes) throws Exception
  {
    // Overwrites the whole record with all of inputBytes; RecordNo must already exist, so an empty
    // store needs addRecord first.
    recordStore.setRecord(RecordNo,inputBytes, 0, inputBytes.length );
  }

  public byte[]  readRecord(int RecordNo) throws Exception
  {
	  return  recordStore.getRecord(RecordNo);
  }
  
  public boolean isEmpty() throws Exception
  {
    if (recordStore.getNumRecords() == 0 ) 
		return true;
	else 
		return false;
  }
  
  public void close() throws Exception
  {
    recordStore.closeRecordStore();
  }
  
  public void addRecord(byte[] inputBytes) throws Exception
  {
	  recordStore.addRecord(inputBytes, 0, inputBytes.length)  ;
  }
}
