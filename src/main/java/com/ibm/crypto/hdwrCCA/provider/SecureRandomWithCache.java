package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandomSpi;

public final class SecureRandomWithCache extends SecureRandomSpi
{
  private static final long serialVersionUID = 1;
    private static Debug debug;
      private static String className;
  
  private final transient hikmNativeInteger returnCode = new hikmNativeInteger( 0 );
  private final transient hikmNativeInteger reasonCode = new hikmNativeInteger( 0 );
  private final transient hikmNativeInteger exitDataLength = new hikmNativeInteger( 0 );
  private final byte[] exitData = new byte[0];
  private final transient hikmNativeInteger ruleArrayCount = new hikmNativeInteger( 1 );
  private byte[] ruleArray;
  private final transient hikmNativeInteger reservedLen = new hikmNativeInteger( 0 );
  private final byte[] reserved = new byte[0];
  
  private final static transient HIKM hardwareKeyManager;
  private final static HardwareCapabilities hardwareCapabilities;
  
  private transient ByteBuffer cache;
  
  
  private static final int DEF_CACHE_SIZE = 14400;
  private final transient HexDumpEncoder encoder = new HexDumpEncoder();
  private final int maxAvailChunkSize;  
  private final byte[] randomData;
  
  private static final String[] strings;
  
  
  public SecureRandomWithCache()
  {
    maxAvailChunkSize =  hardwareCapabilities.getIs4096RNGLSupported() ? 8192 : 8;
    randomData = new byte[maxAvailChunkSize];
       
    if( null != debug )
    {
      debug.entry( Debug.TYPE_FINE, className, strings[56] );  
    }

    String cacheSizeString = System.getProperty( strings[54] );
    if( null != debug )
    {
      debug.text( Debug.TYPE_PUBLIC, className, strings[56], strings[38]+cacheSizeString );  
    }
    
    int cacheSize = 0;

    try
    {
      if( null != cacheSizeString ) 
      {
        cacheSize = new Integer( cacheSizeString );
      }
    }
    catch( NumberFormatException ex )
    {
      InternalError internalError = new InternalError( strings[11]+cacheSizeString+strings[16]+ex );
      if( null != debug )
      {
        debug.exception( Debug.TYPE_PUBLIC, className, strings[56], internalError );
        debug.exit( Debug.TYPE_FINE, className, strings[56] );  
      }
      throw( internalError );
    }
    
    if( cacheSizeString == null )
    {
      cacheSize = DEF_CACHE_SIZE;
    }
    
    if( cacheSize <= 0 )
    {
      InternalError internalError = new InternalError( strings[34] );
      if( null != debug )
      {
        debug.exception( Debug.TYPE_PUBLIC, className, strings[56], internalError );
        debug.exit( Debug.TYPE_FINE, className, strings[56] );  
      }
      throw( internalError );
    }
    
    
    cache = ByteBuffer.allocateDirect( cacheSize );
  
    if( null != debug )
    {
      debug.text( Debug.TYPE_PUBLIC, className, strings[56], strings[28] + cacheSize );  
    }
    cache.position( cacheSize );
    cache.limit( cacheSize );
    
    try
    {
      ruleArray = strings[39].getBytes( strings[24] );
    }
    catch( UnsupportedEncodingException e )
    {
      InternalError internalError = new InternalError( strings[43]+e );
      if( null != debug )
      {
        debug.exception( Debug.TYPE_PUBLIC, className, strings[56], internalError );
        debug.exit( Debug.TYPE_FINE, className, strings[56] );  
      }
      throw( internalError );
    }
    
    if( null != debug )
    {
      debug.exit( Debug.TYPE_FINE, className, strings[56] );  
    }
  }

  public SecureRandomWithCache(byte[] seed)
  {
    this();
  }

  
  
  
  
  @Override
public synchronized void engineSetSeed( byte[] seed )
  {
    if( null != debug )
    {
      debug.entry( Debug.TYPE_FINE, className, strings[8], seed );
      debug.text( Debug.TYPE_PUBLIC, className, strings[8], strings[23] );
      debug.exit( Debug.TYPE_FINE, className, strings[8] );
    }
  }
  
  
  

  @Override
public synchronized void engineNextBytes( byte[] bytes ) throws InternalError, BufferUnderflowException
  {
    if( null != debug )
    {
      debug.entry( Debug.TYPE_FINE, className, strings[0], bytes != null ? bytes.length : strings[15], bytes );
    }
    
    if( bytes == null )
    {
      InternalError internalError = new InternalError( strings[44] );
      if( null != debug )
      {
        debug.exception( Debug.TYPE_PUBLIC, className, strings[0], internalError );
        debug.exit( Debug.TYPE_FINE, className, strings[0] );  
      }
      throw( internalError );
    }
    
    if( null != debug )
    {
      debug.text(
              Debug.TYPE_PUBLIC,
              className,
              strings[0],
              strings[61]+cache.remaining()+strings[3]+bytes.length+strings[52]+cache.position()+strings[9] 
              );  
    }
    
    if( cache.remaining() >= bytes.length )
    {
      if( null != debug )
      {
        debug.text( Debug.TYPE_PUBLIC, className, strings[0], strings[40]+bytes.length );  
      }
      
      cache.get( bytes );
    }
    else if( cache.limit() >= bytes.length )
    {
      if( null != debug )
      {
        debug.text( Debug.TYPE_PUBLIC, className, strings[0], strings[20] );  
      }
      
      int filledBytes = cache.capacity()-cache.remaining();
      
      cache.position( 0 ); 
      
      if( null != debug )
      {
        debug.text( Debug.TYPE_PUBLIC, className, strings[0], strings[13]+filledBytes+strings[50] );  
      }
      
      fillBufferChunked( cache, filledBytes );

      if( null != debug )
      {
        debug.text( Debug.TYPE_PUBLIC, className, strings[0], strings[1] );  
      }
      
      engineNextBytes( bytes );
    }
    else
    {
      if( null != debug )
      {
        debug.text( Debug.TYPE_PUBLIC, className, strings[0], strings[12] );  
      }
      
      ByteBuffer tempBuffer = ByteBuffer.allocateDirect( bytes.length );
      
      fillBuffer( tempBuffer );
      
      tempBuffer.get( bytes );
    }
    
    if( null != debug )
    {
      debug.exit( Debug.TYPE_FINE, className, strings[0], bytes.length );  
    }
  }
  
  
  
  
  
  
  
  private void fillBuffer( ByteBuffer buffer ) throws InternalError, RuntimeException
  {
    fillBufferChunked( buffer, buffer.capacity() );
  }

  private void fillBufferChunked( ByteBuffer buffer, int bytesRequired )
      throws InternalError, RuntimeException
  {
    if( null != debug )
    {
      debug.entry( Debug.TYPE_FINE, className, strings[21], new Object[]{
          ( buffer == null ) ? strings[15] : Integer.valueOf( buffer.capacity() ),
          Integer.valueOf( bytesRequired ) } );
    }
    
    if( buffer == null )
    {
      InternalError internalError = new InternalError( strings[32] );
      if( null != debug )
      {
        debug.exception( Debug.TYPE_PUBLIC, className, strings[21], internalError );
        debug.exit( Debug.TYPE_FINE, className, strings[21] );  
      }
      throw( internalError );
    }
    
    if( buffer.position() != 0 )
    {
      InternalError internalError = new InternalError( strings[27] );
      if( null != debug )
      {
        debug.exception( Debug.TYPE_PUBLIC, className, strings[21], internalError );
        debug.exit( Debug.TYPE_FINE, className, strings[21] );  
      }
      throw( internalError );
    }
    
    if( bytesRequired > buffer.capacity() )
    {
      InternalError internalError = new InternalError( strings[33] );
      if( null != debug )
      {
        debug.exception( Debug.TYPE_PUBLIC, className, strings[21], internalError );
        debug.exit( Debug.TYPE_FINE, className, strings[21] );  
      }
      throw( internalError );
    }
    
    int numRndIterations = bytesRequired/maxAvailChunkSize;
    if(  bytesRequired % maxAvailChunkSize > 0 )
    {
      numRndIterations++;
    }
    
    if( null != debug )
    {
      debug.text( Debug.TYPE_PUBLIC, className, strings[21], strings[14]+numRndIterations );  
    }
    
    int randomBytesRemaining = bytesRequired;
    hikmNativeInteger randomDataLength = new hikmNativeInteger(0);
    
    for( int i = 0; i < numRndIterations; i++ )
    {
      if( randomBytesRemaining >= maxAvailChunkSize )
      {  
        randomDataLength.setValue( maxAvailChunkSize );
      }  
      else  
      {  
        randomDataLength.setValue( randomBytesRemaining );
      }  
      
      if( maxAvailChunkSize == 8192 )
      {
        try
        {
          if( null != debug )
          {
            traceRngCall(
                    strings[41],
                    strings[21],
                    returnCode,
                    reasonCode,
                    exitDataLength, exitData,
                    ruleArrayCount, ruleArray,
                    reservedLen, reserved,
                    randomDataLength, randomData
                )
            ;
          }

          hardwareKeyManager.CSNBRNGLJ(
                  returnCode,
                  reasonCode,
                  exitDataLength, exitData,
                  ruleArrayCount, ruleArray,
                  reservedLen, reserved,
                  randomDataLength, randomData
                  );

          if( null != debug )
          {
            traceRngCall(
                    strings[30],
                    strings[21],
                    returnCode,
                    reasonCode,
                    exitDataLength, exitData,
                    ruleArrayCount, ruleArray,
                    reservedLen, reserved,
                    randomDataLength, randomData
                )
            ;
          }
        }
        catch( IllegalArgumentException e )
        {
          RuntimeException runtimeException = new RuntimeException( strings[26], e );
          if( null != debug )
          {
            debug.exception( Debug.TYPE_PUBLIC, className, strings[21], runtimeException );
            debug.exit( Debug.TYPE_FINE, className, strings[21] );  
          }
          throw( runtimeException );
        }
        
        if( null != debug )
        {
          debug.text( Debug.TYPE_FINE, className, strings[4],
                  strings[10]+returnCode.getValue()+strings[37]+reasonCode.getValue() );
        }

        if( returnCode.getValue() != 0 )
        {
          JCECCARuntimeException rngException = new JCECCARuntimeException( 1,
                  strings[6],
                  strings[29]+returnCode.getValue()+strings[55]+reasonCode.getValue(),
                  returnCode.getValue(), reasonCode.getValue() );
          if( null != debug )
          {
            debug.text( Debug.TYPE_PUBLIC, className, strings[21],
                    strings[29]+returnCode.getValue()+strings[55]+reasonCode.getValue() );
            debug.exception( Debug.TYPE_PUBLIC, className, strings[21], rngException );
            debug.exit( Debug.TYPE_FINE, className, strings[21] );  
          }
          throw( rngException );
        }
      }  
      else  
      {
        try
        {
          if( null != debug )
          {
            traceRngCallSimple(
                    strings[41],
                    strings[21],
                    returnCode,
                    reasonCode,
                    exitDataLength, exitData,
                    ruleArray,
                    randomData
                )
            ;
          }

          hardwareKeyManager.CSNBRNGJ(
                  returnCode,
                  reasonCode,
                  exitDataLength, exitData,
                  ruleArray,
                  randomData
                  );

          if( null != debug )
          {
            traceRngCallSimple(
                    strings[30],
                    strings[21],
                    returnCode,
                    reasonCode,
                    exitDataLength, exitData,
                    ruleArray,
                    randomData
                )
            ;
          }
        }
        catch( IllegalArgumentException e )
        {
          RuntimeException runtimeException = new RuntimeException( strings[51], e );
          if( null != debug )
          {
            debug.exception( Debug.TYPE_PUBLIC, className, strings[21], runtimeException );
            debug.exit( Debug.TYPE_FINE, className, strings[21] );  
          }
          throw( runtimeException );
        }
        
        if( null != debug )
        {
          debug.text( Debug.TYPE_FINE, className, strings[4],
                  strings[53]+returnCode.getValue()+strings[37]+reasonCode.getValue() );
        }
        
        if( returnCode.getValue() != 0 )
        {
          JCECCARuntimeException rngException = new JCECCARuntimeException( 1,
                  strings[46],
                  strings[17]+returnCode.getValue()+strings[55]+reasonCode.getValue(),
                  returnCode.getValue(), reasonCode.getValue() );
          if( null != debug )
          {
            debug.text( Debug.TYPE_PUBLIC, className, strings[21],
                    strings[17]+returnCode.getValue()+strings[55]+reasonCode.getValue() );
            debug.exception( Debug.TYPE_PUBLIC, className, strings[21], rngException );
            debug.exit( Debug.TYPE_FINE, className, strings[21] );  
          }
          throw( rngException );
        }
      }  
      
      if( null != debug )
      {
        debug.text( Debug.TYPE_PUBLIC, className, strings[21], strings[60] + randomDataLength.getValue() +strings[42]+buffer.position()+"" );
      }
      
      buffer.put( randomData, 0, randomDataLength.getValue() );
      
      randomBytesRemaining -= randomDataLength.getValue();
    }

    int returnValue = buffer.position();
    
    buffer.position( 0 );
    
    if( null != debug )
    {
      debug.exit( Debug.TYPE_FINE, className, strings[21], returnValue );
    }
  }

  @Override
public byte[] engineGenerateSeed( int length ) throws UnsupportedOperationException
  {
    UnsupportedOperationException uoe = new UnsupportedOperationException( strings[2] );
    if( null != debug )
    {
      debug.entry( Debug.TYPE_FINE, className, strings[48], Integer.valueOf( length ) );
      debug.exception( Debug.TYPE_PUBLIC, className, strings[48], uoe );
      debug.exit( Debug.TYPE_FINE, className, strings[48] );
    }
    throw( uoe );
  }

  
  private void traceRngCall( 
      String name, 
      String methodName,
      hikmNativeInteger return_code,
      hikmNativeInteger reason_code,
      hikmNativeInteger exit_data_length, byte[] exit_data,
      hikmNativeInteger rule_array_count, byte[] rule_array,
      hikmNativeInteger reserved_length, byte[] reserved,
      hikmNativeInteger output_length, byte[] random_data
     )
  {
    String exitDataString = "\n"+encoder.encodeBuffer( exit_data );
    String ruleArrayString = "\n"+encoder.encodeBuffer( rule_array );
    String reservedString = "\n"+encoder.encodeBuffer( reserved );
    
    // the generated random bytes are not written to the trace
    String s =
            strings[45]   + name            + strings[31] +
            strings[57]          + return_code.getValue()          +
            strings[47]         + reason_code.getValue()         +
            strings[22]     + exit_data_length.getValue()     +
            strings[7]           + exitDataString           +
            strings[35] + rule_array_count.getValue()                 +
            strings[49]        + ruleArrayString         +
            strings[19]    + reserved_length.getValue()          +
            strings[58]        + reservedString          +
            strings[59]       + output_length.getValue()      +
            strings[36]          + "\n";
    
    debug.text( Debug.TYPE_FINEST, className, methodName, s );
  }
  
  private void traceRngCallSimple( 
      String name, 
      String methodName,
      hikmNativeInteger return_code,
      hikmNativeInteger reason_code,
      hikmNativeInteger exit_data_length, byte[] exit_data,
      byte[] rule_array,
      byte[] random_data
     )
  {
    String exitDataString = "\n"+encoder.encodeBuffer( exit_data );
    String ruleArrayString = "\n"+encoder.encodeBuffer( rule_array );
    
    // the generated random bytes are not written to the trace
    String s =
            strings[18]   + name            + strings[31] +
            strings[57]          + return_code.getValue()          +
            strings[47]         + reason_code.getValue()         +
            strings[22]     + exit_data_length.getValue()     +
            strings[7]           + exitDataString           +
            strings[49]        + ruleArrayString         +
            strings[36]          + "\n";
    
    debug.text( Debug.TYPE_FINEST, className, methodName, s );
  }

  
  static
  {
    String[] decoded = new String[62];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = '\u000f';
    int offset = -1;
    int key = 156;
    boolean lastBlock = false;

    // each chunk is XOR-decoded; the character after a chunk holds the length of the next one
    while( true )
    {
      if (encoded.isEmpty()) break;
      offset++;
      char[] chars = encoded.substring( offset, offset + chunkLength ).toCharArray();
      int pos = 0;
      do
      {
        int mask;
        switch( pos % 7 )
        {
          case 0:
            mask = 202;
            break;
          case 1:
            mask = 120;
            break;
          case 2:
            mask = 219;
            break;
          case 3:
            mask = 162;
            break;
          case 4:
            mask = 61;
            break;
          case 5:
            mask = 61;
            break;
          default:
            mask = 50;
            break;
        }
        chars[pos] = (char) ( chars[pos] ^ ( key ^ mask ) );
        pos++;
      }
      while( pos < chars.length );

      decoded[count++] = new String( chars ).intern();

      if( ( offset += chunkLength ) < encodedLength )
      {
        chunkLength = encoded.charAt( offset );
        continue;
      }

      if( lastBlock )
      {
        break;
      }

      encoded = "";
      encodedLength = encoded.length();
      chunkLength = '\b';
      offset = -1;
      key = 223;
      lastBlock = true;
    }

    strings = decoded;
    debug = Debug.getInstance( strings[5] );
    className = strings[25];
    hardwareKeyManager = new HIKM();
    hardwareCapabilities = new HardwareCapabilities();
  }
}
