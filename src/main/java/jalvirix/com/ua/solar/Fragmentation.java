package jalvirix.com.ua.solar;

/**
 * Splits a packet into 20-byte fragments of a 4-byte header (ID, packet size, offset, XOR
 * checksum) plus up to 16 data bytes, and joins them back.
 */
public final class Fragmentation{

    /**
     * ID of the packet being reassembled; set by each fragment with offset 0.
     */
    private int fragmentId = 0;

    public static final int PARSING_ERROR = 0;
    public static final int PARSING_DONE = 1;
    public static final int PARSING_IN_PROGRESS = 2;

    public static final int FRAGMENT_SIZE = 20;
    public static final int DATA_SIZE = 16;

    public static final int ID_INDEX = 0;
    public static final int PACKET_SIZE_INDEX = 1;
    public static final int OFFSET_INDEX = 2;
    public static final int CHECKSUM_INDEX = 3;
    public static final int DATA_INDEX = 4;

    /**
    fragBuffer - place to put fragments, made from packet
    dataBuffer - where packet is located
    dataSize - size of packet in bytes
    fragNum - packet ID, written to every fragment

    return:
    number of bytes written to fragBuffer, 0 if packet doesn't fit
     */
    public int makeFragments(byte[] fragBuffer, byte dataBuffer[], int dataSize, int fragNum){
        int i;
        int result = 0;
        int fragmentAmount = 1;
        int position = 0;
        int j = 0;
        int fragBuffSize = fragBuffer.length;
        int dataBuffSize = dataBuffer.length;

        for(i = 0; i < fragBuffSize; i++) {//clearing fragBuffer
            fragBuffer[i] = 0;
        }

        if(dataSize <= dataBuffSize) {
            if (dataSize > DATA_SIZE) {
                // Counts fragments, e.g. 40 bytes gives 3 fragments (16+16+8), so 60 buffer bytes
                // are needed.
                while ((dataSize - position) > DATA_SIZE) {//determine size of fragBuffer (optimized for 20 byte length BLE packet)
                    position += DATA_SIZE;
                    fragmentAmount++;
                }
                fragmentAmount *= FRAGMENT_SIZE;
            } else {
                fragmentAmount = FRAGMENT_SIZE;//if data size is not more than 16
            }
        }
        else return result;//return 0 if data size is more than source buffer size

        position = 0;
        // If fragBuffer is too small nothing is written and 0 is returned, but the buffer has
        // already been zeroed.
        if(fragBuffSize >= fragmentAmount) {
            while (position < dataSize) {

                fragBuffer[ID_INDEX + j] = (byte) fragNum;//cutting data to 20 bytes fragment
                // Size and offset are stored as single bytes, so packets over 127 bytes turn
                // negative when read back as signed bytes.
                fragBuffer[PACKET_SIZE_INDEX + j] = (byte) dataSize;
                fragBuffer[OFFSET_INDEX + j] = (byte) position;
                fragBuffer[CHECKSUM_INDEX + j] = 0;
                // Checksum is ID XOR size XOR offset; data bytes are not covered.
                fragBuffer[CHECKSUM_INDEX + j] ^= fragBuffer[PACKET_SIZE_INDEX + j];
                fragBuffer[CHECKSUM_INDEX + j] ^= fragBuffer[ID_INDEX + j];
                fragBuffer[CHECKSUM_INDEX + j] ^= fragBuffer[OFFSET_INDEX + j];

                if ((dataSize - position) >= DATA_SIZE) i = DATA_SIZE;
                else i = dataSize - position;
                      //determine max block lenth (up tp 16 byte data)

                for (int k = 0; k < i; k++) {
                    fragBuffer[DATA_INDEX + j + k] = dataBuffer[position++];//add data to fragment
                }
                // The last fragment is always a full 20 bytes, with unused data bytes left zero.
                j += FRAGMENT_SIZE;
            }
            result = j;
        }
        return result;
    }

    /**
     fragment - bytes received packet
     dataBuffer - place to put bytes, collected from packet

     return:
     0 - PARSING_ERROR, if fragment ID doesn't match the packet's ID, or data buffer is too small
     1 - PARSING_DONE, all fragments are received from this moment
     2 - PARSING_IN_PROGRESS, fragments still isn't finished, or fragment has bad checksum
     */
    int parseFragment(byte[] fragment, byte dataBuffer[]){
        int result = 0;
        int fragBuffSize = fragment.length;
        int dataBuffSize = dataBuffer.length;
        int fragOffset;

        if(fragBuffSize >= FRAGMENT_SIZE) {
            // a fragment with bad checksum is skipped, parsing goes on
            result = PARSING_IN_PROGRESS;
            // A fragment with a bad checksum or shorter than 20 bytes leaves the buffer unchanged.
            if ((fragment[CHECKSUM_INDEX] == (fragment[ID_INDEX] ^ fragment[PACKET_SIZE_INDEX] ^ fragment[OFFSET_INDEX]))) {
                if (fragment[OFFSET_INDEX] == 0) {//OFFSET is ZERO - a new packet
                    // Fragments must arrive with offset 0 first; others are matched against the ID
                    // kept from it.
                    fragmentId = fragment[ID_INDEX];//get packetID from first fragment
                }
                if (fragmentId == fragment[ID_INDEX]) {//if fragmentID is matched to first packet's ID

                    if (fragment[OFFSET_INDEX] < fragment[PACKET_SIZE_INDEX]) {//determine max length of packet, and offset

                        if ((fragment[PACKET_SIZE_INDEX] - fragment[OFFSET_INDEX]) >= DATA_SIZE)
                            fragOffset = DATA_SIZE;//if received fragment is full (16 bytes)
                        else fragOffset = fragment[PACKET_SIZE_INDEX] - fragment[OFFSET_INDEX];//if packet is get the end

                        for (int i = 0; i < fragOffset; i++) {

                            // Stops with PARSING_ERROR as soon as a byte would fall outside
                            // dataBuffer; bytes before it stay written.
                            if(dataBuffSize <= fragment[OFFSET_INDEX] + i) return PARSING_ERROR; // bufferOverFlow;

                            dataBuffer[fragment[OFFSET_INDEX] + i] = fragment[DATA_INDEX + i];//packet reassembling
                        }
                    }

                    // Done is judged by this fragment's offset alone, so reaching the last
                    // fragment reports completion even if a middle one was lost.
                    if (fragment[PACKET_SIZE_INDEX] <= (fragment[OFFSET_INDEX] + DATA_SIZE)) {//if it's the last fragment, data is received
                        result = PARSING_DONE;//successful receive
                    }
                } else {//if fragmentID is NOT matched to first packet's ID
                    //parse error, IDs is mismatched
                    result = PARSING_ERROR;
                }
            }
        }
        return result;
    }
}
