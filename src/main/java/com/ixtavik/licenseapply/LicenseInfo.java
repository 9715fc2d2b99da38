/*
 * Plain holder of public license fields, handed to getLicenseInfo for the native query; it has no
 * logic.
 */
package com.ixtavik.licenseapply;

public class LicenseInfo 
{	
	/**
	 *                  证书类型
	 */
    public String licenseType;
    
    /**
     * 				  授权数量
     */
    public int licenseSum;
    
    /**
     * 				  已注册数量
     */
    public int licenseRegisted;
                        
    /**
     *                过期时间
     */    
    public String licExpiryDate;	
}
