package com.ec.frmw.bs.calc.engine.calculation.process;

import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.calculation.ExecutionContext;
import com.ec.frmw.bs.calc.engine.calculation.VariableMeta;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Abstract base class for process elements; stores member attributes and
 * methods used by all; specifies abstract method eval which should be
 * overridden by subclasses.
 *
 *
 */
public abstract class ProcessElementBase implements IProcessElement
{
    protected String objectId;
    protected String code;
    protected String name;

    protected ICalculation implementation;

    /** Logger for process element. */
    protected Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Constructor.
     *
     * @param objectId
     * @param code
     * @param name
     */
    protected ProcessElementBase(String objectId, String code, String name)
    {
        this.objectId = objectId;
        this.code = code;
        this.name = name;

        // There is no implementation until registerImplementation is called. ProcessElement.eval
        // returns at once while it is null.
        this.implementation = null;
    }

    /**
     * Returns a string signature for this process element.
     *
     * @return signature
     */
    public String getSignature()
    {
        return "name='" + name + "', objectId='" + objectId + "', code='" + code + "'";
    }

    /** {@inheritDoc} */
    @Override
    public String getObjectId()
    {
        return objectId;
    }

    /** {@inheritDoc} */
    @Override
    public String getCode()
    {
        return code;
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public IProcessElement getNextElement()
    {
        // By default an element has no successor. Subclasses that chain elements override this.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public ICalculation getImplementation()
    {
        return implementation;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasImplementation()
    {
        return implementation != null;
    }

    /** {@inheritDoc} */
    @Override
    public void registerImplementation(ICalculation implementation)
    {
        this.implementation = implementation;
    }

    /**
     * Evaluates the element using the given execution context. This method is
     * invoked by execute.
     *
     * @param ctx
     * @throws CalculationException
     *             Thrown in the event of an evaluation error.
     */
    protected abstract void eval(ExecutionContext ctx) throws CalculationException;

    /** {@inheritDoc} */
    @Override
    public void execute(ExecutionContext ctx) throws CalculationException
    {
        // Entry and exit are logged with the context path. The exit line carries eval's elapsed
        // wall-clock time.
        log.info(ctx.getPath() + " -> " + getName());

        long startMillis = System.currentTimeMillis();
        // If eval throws, no exit line is logged.
        eval(ctx);
        long stopMillis = System.currentTimeMillis();

        log.info(ctx.getPath() + " <- " + getName() + " (" + (stopMillis - startMillis) + "ms).");
    }

    /**
     * @param ctx
     * @throws CalculationException
     */
    protected void registerLocalVariables(ExecutionContext ctx) throws CalculationException
    {
        // Without an implementation nothing is registered.
        if (hasImplementation())
        {
            Set<String> refVarNames = implementation.getReferencedVariableNamesRecursive();
            Map<String, VariableMeta.CalcVariable> localVariables = ctx.getVariableMeta().getLocalVariables(implementation.getObjectId());
            Map<String, VariableMeta.CalcVariable> variableBySignature = new HashMap<String, VariableMeta.CalcVariable>();
            // Only variables that the implementation references (recursively) and that are local
            // to it are kept. Example: references {a, b} with locals {b, c} register only b.
            for (String varName : refVarNames)
            {
                if (localVariables.containsKey(varName))
                {
                    variableBySignature.put(varName, localVariables.get(varName));
                }
            }
            // Called even when no variable matched, in which case an empty map is passed.
            ctx.getVariableCache().registerVariables(variableBySignature);

            // The cache dumps are built only when debug logging is on.
            if (log.isDebugEnabled())
            {
                log.debug(ctx.getVariableCache().printVariables());
                log.debug(ctx.getSetCache().printSets());
            }
        }
    }
}
