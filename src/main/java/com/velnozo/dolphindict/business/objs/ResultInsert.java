package com.velnozo.dolphindict.business.objs;

/**
 * Answer to a sync insert: data is the new row's server id.
 */
public class ResultInsert extends Result<Integer> {
}
