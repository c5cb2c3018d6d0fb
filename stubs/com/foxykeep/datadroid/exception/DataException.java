// Stand-in for DataDroid 2.x com.foxykeep.datadroid.exception.DataException.
package com.foxykeep.datadroid.exception;

public final class DataException extends Exception {
}
