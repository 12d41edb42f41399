// Stand-in for the analytics library's data point interface (com.snc.clotho.itom.metric.IDataValue):
// one metric observation, a value at a time in epoch ms.
package com.snc.clotho.itom.metric;

public interface IDataValue {

    float getValue();

    long getTimestamp();
}
