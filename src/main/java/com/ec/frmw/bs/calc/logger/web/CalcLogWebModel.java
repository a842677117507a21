package com.ec.frmw.bs.calc.logger.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.view.web.ViewEventException;

import org.dom4j.Document;

/**
 * Implementation of a web model which will render information from an
 * {@link AllocJobLogEntity alloc_job_log entry}.
 *
 * <p>{@link #init(ViewEvent) init} keeps the view event; {@link #toDocument() toDocument}
 * builds a {@link CalcLogAction} from it and returns the document produced by the
 * {@link CalcLogTransformer} the {@link CalcLogTransformerFactory} creates for that action.
 */
public class CalcLogWebModel extends AbstractWebModel implements DocumentModel {

  /** The view event object */
  private ViewEvent viewEvent;


  /**
   * {@inheritDoc}
   */
  public void init(ViewEvent viewEvent) throws WebModelInitException {
    // Only the event is kept. Unlike the other log models, super.init is not called here.
    this.viewEvent = viewEvent;
  }


  /**
   * {@inheritDoc}
   *
   * <p>Delegates to {@link #toDocument() toDocument()} and calls
   * {@link org.dom4j.Document#asXML() asXML}
   *
   */
  public String toXml() throws ViewEventException {
    return toDocument().asXML();
  }

  public Document toDocument() throws ViewEventException {
    // A new action is built from the stored event on every call.
    CalcLogAction action = new CalcLogAction(this.viewEvent);
    CalcLogTransformer logTransformer = CalcLogTransformerFactory.create(action);
    return logTransformer.getTransformedDocument();
  }

}
