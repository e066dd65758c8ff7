/*
 * Tracks one update transaction as an ordered list of Tick steps, persisted as a TransactionsLog
 * record. store creates or reuses that record, saves the id, READY state and owning update, then
 * stores each tick and links it in. load instead finds an existing record by id and lets each tick
 * load from its tick collection. update, rollback and commit all read or write the state field on
 * that shared record, so store or load must run first. On success the state goes READY to WORKING
 * to COMMITED, and rollback returns it to READY.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.RollbackException;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;
import com.torvaren.customs.update.xml.Tick;
import com.torvaren.customs.util.Util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.TypeFactory;

/**
 * @see com.torvaren.customs.update.xml.Tick
 */
public class Transaction {
	private static Logger log = Logger.getLogger(Transaction.class.getName());
	public static final String ENTITY_NAME = "TransactionsLog";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String STATE = "state";
	public static final String UPDATE = "updateID";
	public static final String TICKS = "ticks"; 
	/**
	 * These are the persisted state codes: update skips a transaction only when it is already
	 * COMMITED, and rollback resets it to READY.
	 */
	public static final short READY = 0;
	public static final short WORKING = 1;
	public static final short COMMITED = 2;
	
	private Instance instance = null;
	private String id = null;
	private List<Tick> ticks = new LinkedList<Tick>();
	public List<Tick> getTicks() {return ticks;}
	public void setTicks(List<Tick> ticks) {this.ticks = ticks;}
	public void addTick(Tick tick) {
		// A tick without an id gets one built from the part of the transaction id after its first
		// dot plus the tick's position; for example, id trans.42 with two ticks already added
		// gives tick.42.2. With no transaction id, the current time in milliseconds is used
		// instead.
		if(tick.getId()==null){
			String id = getId();
			if(id==null){id=System.currentTimeMillis()+"";}
			else {
				int ind = id.indexOf(".");
				id = id.substring(ind+1);
			}
			tick.setId("tick."+id+"."+ticks.size());
		}
		ticks.add(tick);
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("<transaction ");
		sb.append("id=\"");
		sb.append(getId()+"\">");
		sb.append(Tick.NEWLINE);
		for(Tick t : ticks){
			sb.append(t.toString());
			sb.append("\n");
		}
		sb.append("</transaction>");
		return sb.toString();
	}
	public String getId() {return id;}
	public void setId(String id) {this.id = id;}
	public void store(TypeFactory fac, Instance in){
		if(instance==null){
			Type type = fac.getType(ENTITY_NAME);
			instance = type.newInstance();
		}
		Util.set(instance, getId(),TRANSACTION_ID);
		Util.set(instance, new Short(READY),STATE);
		Util.set(instance, in,UPDATE);
		instance.store();
		for(Tick t : ticks){
			t.store(fac, instance);
			// The tick's stored instance is added to the ticks collection held by this record,
			// which links the two.
			Collection<Instance> col = (Collection<Instance>)Util.get(instance, TICKS);
			col.add(t.getInstance());
		}
	}
	public Instance getInstance() {	return instance;}
	public void setInstance(Instance instance) {this.instance = instance;}
	public boolean isCommited() {
		if(instance==null){return false;}
		short state = ((Short)Util.get(instance, STATE)).shortValue();
		if(state==COMMITED){return true;}
		return false;
	}
	public boolean isWorking() {
		if(instance==null){return false;}
		short state = ((Short)Util.get(instance, STATE)).shortValue();
		if(state==WORKING){return true;}
		return false;
	}
	public void commit() {
		Util.set(instance, new Short(COMMITED),STATE);
		instance.store();	
	}
	/**
	 * Откат назад транзакци - откат каждого "тика"
	 * @param conf
	 * @throws RollbackException
	 */
	public void rollback(Configuration conf) throws RollbackException {
		log.info("Rollback transaction : "+this.getId());
		Util.set(instance, new Short(READY),STATE);
		instance.store();
		// Ticks are undone from last to first, and only those that are completed or working, so
		// ticks that never started stay as they are.
		for(int i= ticks.size()-1; i>=0;i--){			
			if(ticks.get(i).isCompleted()||ticks.get(i).isWorking()){
				ticks.get(i).rollback(conf);
			}
		}
	}
	/**
	 * Производит работу
	 * @param conf
	 * @throws UpdateException
	 */
	public Task update(Configuration conf) throws UpdateException {
		short state = ((Short)Util.get(instance, STATE)).shortValue();
		if(state==COMMITED){return null;}
		log.info("Start transaction : "+this.getId());
		Util.set(instance, new Short(WORKING),STATE);
		instance.store();
		for(Tick t : ticks){
			Task task = t.update(conf);
			// A non-null Task stops the run and is returned while the record is still WORKING;
			// commit is reached only when every tick returns null.
			if(task!=null){return task;}
		}
		commit();
		return null;
	}
	/**
	 * Ищет запись транзакции в базе и загружает её "тики".
	 * @param col
	 */
	public void load(Collection<Instance> col){
		log.info("Load transaction : "+this.getId());
		for(Instance in : col){
			// The first record whose transactionId equals this id becomes the instance; if none
			// matches, the earlier instance, possibly null, is kept.
			if(id.equals(Util.get(in, TRANSACTION_ID))){
				setInstance(in);
				break;
			}
		}
		Collection<Instance> tickz = (Collection<Instance>)Util.get(instance, TICKS);
		for(Tick t: ticks){
			t.load(tickz);
		}
		
	}
}
