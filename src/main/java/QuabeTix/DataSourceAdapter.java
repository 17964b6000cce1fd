package QuabeTix;

class DataSourceAdapter extends HeaderCodec2 {
}
