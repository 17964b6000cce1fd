package QuabeTix;

/**
 * Marker type; all behaviour comes from AlgorithmParams.
 */
class HeaderCodecBase extends AlgorithmParams
{

}
