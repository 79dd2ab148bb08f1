/*
 * Serializable record for one bank from the bank list reply, passed back to the caller in a result
 * Intent; only its name can be read back.
 */
package com.base.bj.paysdk.domain;

import java.io.Serializable;

public class TrBank implements Serializable
{
	private Long id;
	private String code;
    private String name ;
    private Integer border ;
    
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setBorder(Integer border) {
		this.border = border;
	}
}
