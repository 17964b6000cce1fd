package QuabeTix;

/**
 * Marker type; all behaviour comes from AlgorithmIdentifier.
 */
class HeaderCodecBase extends AlgorithmIdentifier
{

}
