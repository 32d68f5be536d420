package seltevo.billing.server.email.bean;

/**
 * Row of email_forward_<mid>: one forwarding address of an account.
 */
public class Forward {

	private int accountId;
	private String email;

	/**
	 * @return the accountId
	 */
	public int getAccountId() {
		return accountId;
	}

	@Deprecated
	public int getAccountID() {
		return accountId;
	}

	/**
	 * @param accountId
	 *            the accountId to set
	 */
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	@Deprecated
	public void setAccountID(int accountId) {
		this.accountId = accountId;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Equal when account id and email match. Email comparison is case-sensitive.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Forward) {
			Forward fw = (Forward) obj;
			result = fw.getAccountId() == this.accountId && fw.getEmail().equals(this.email);
		}
		return result;
	}

}
