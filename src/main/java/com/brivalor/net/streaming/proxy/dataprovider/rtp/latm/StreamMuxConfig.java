package com.brivalor.net.streaming.proxy.dataprovider.rtp.latm;

import com.stw.core.media.format.bitstream.BitStreamReader;
import com.stw.core.media.format.bitstream.BitStreamWriter;

public class StreamMuxConfig {
    byte data[];

    int audioMuxVersion;
    int audioMuxVersionA;
    int allStreamsSameTimeFraming;
    int numSubFrames;
    int numProgram;
    int numLayer;
    int useSameConfig;

    int frameLengthType;

    int taraBufferFullness;

    BitStreamReader bsr;

    /**
     * Reads the fields in stream order. Moving or resizing one read shifts every field after it.
     */
    public StreamMuxConfig(byte data[]) {
        this.data = data;
        bsr = new BitStreamReader( data );

        audioMuxVersion = bsr.readbits( 1 );

        // audioMuxVersionA is present in the stream only when audioMuxVersion is 1.
        if( audioMuxVersion==1 )
            audioMuxVersionA = bsr.readbits( 1 );
        else
            audioMuxVersionA = 0;

        // The fields are parsed only for audioMuxVersionA 0; otherwise they keep their default of
        // 0.
        if( audioMuxVersionA==0 )
        {
            allStreamsSameTimeFraming = bsr.readbits( 1 );
            numSubFrames = bsr.readbits( 6 );
            numProgram   = bsr.readbits( 4 );
            numLayer     = bsr.readbits( 3 );

            System.out.println( "audioMuxVersion: "+audioMuxVersion );
            System.out.println( "allStreamsSameTimeFraming: "+allStreamsSameTimeFraming );
            System.out.println( "numSubFrames: "+numSubFrames );
            System.out.println( "numProgram: "+numProgram );
            System.out.println( "numLayer: "+numLayer );

            frameLengthType = bsr.readbits( 3 );
            System.out.println( "frameLengthType: "+frameLengthType );

            // Read to move past these bits. The value is printed, not stored.
            int latmBufferFullness = bsr.readbits( 8 );
            System.out.println( "latmBufferFullness: "+latmBufferFullness );

            int otherDataPresent = bsr.readbits( 1 );
            System.out.println( "otherDataPresent: "+otherDataPresent );
        }
    }

    /* transform an AudioSpecificConfig into a 1 stream - 1 program - 1 layer StreamMuxConfig
     */
    public static byte[] AudioSpecificConfig2StreamMuxConfig( byte data[] ) {
        BitStreamReader bsr = new BitStreamReader( data );
        // The config's length in bits is taken from the data length. The
        // whole config is then read back as a single value.
        int ascLen = data.length * 8;
        bsr.setPos( 0 );
        int configData = bsr.readbits( ascLen );

        BitStreamWriter bsw = new BitStreamWriter( 100 );

        // With audioMuxVersion 0, no audioMuxVersionA bit is written. The header is 1+1+6+4+3 = 15
        // bits, matching the constructor's reads.
        bsw.write( 0, 1 );   // audioMuxVersion
        bsw.write( 1, 1 );   // allStreamsSameTimeFraming
        bsw.write( 0, 6 );   // numSubFrames
        bsw.write( 0, 4 );   // numProgram
        bsw.write( 0, 3 );   // numLayer

        //write audio config
        bsw.write( configData, ascLen );

        bsw.write( 0, 3 );   // frameLengthType
        // 0xFF sets all 8 bits of latmBufferFullness.
        bsw.write(0xFF, 8);  // latmBufferFullness
        bsw.write( 0, 1 );   // other data present = false
        bsw.write( 0, 1 );
        return bsw.getEncoded();
    }

}
