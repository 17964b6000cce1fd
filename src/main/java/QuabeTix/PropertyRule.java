package QuabeTix;

/**
 * How a feed element may be written: the RSS versions it belongs to (a mask) and whether it is
 * required there (1) or optional (0).
 */
class PropertyRule {
  final int versions;
  final int required;

  PropertyRule(int versions, int required) {
    this.versions = versions;
    this.required = required;
  }
}
