/*
 * Holds one material report row; counts are Integer, while durations and dates are already
 * strings.
 */
package com.talberel.material.entity;

import lombok.Data;

@Data
public class MaterialReport {

    private String fileName;

    private String duration;

    private String startDate;

    private String endDate;

    private Integer totalNum;

    private String totalDate;

    private Integer totalDevice;
}
